/* Stand-in for the z9 host platform (not part of the driver): the host's database access, over Hibernate ORM and an in-memory H2 database. */
package z9.db

import java.util.UUID
import org.hibernate.CacheMode
import org.hibernate.Hibernate
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.boot.model.naming.ImplicitNamingStrategyComponentPathImpl
import org.hibernate.cfg.Configuration
import org.joda.time.DateTime
import z9.db.devstatedelta.DevStateDelta
import z9.om.Account
import z9.om.Node
import z9.om.Site
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState
import z9.om.dev.types.Controller
import z9.om.dev.types.ControllerConfig
import z9.om.dev.types.DevGroup
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Hol
import z9.om.sched.HolCal

class DbFacade(url: String = "jdbc:h2:mem:z9-${UUID.randomUUID()};DB_CLOSE_DELAY=-1") {
    val sessionFactory: SessionFactory = Configuration().apply {
        listOf(Account::class.java, Node::class.java, Site::class.java, Dev::class.java, Controller::class.java,
            ControllerConfig::class.java, Door::class.java, DevGroup::class.java, CredHolder::class.java,
            HolCal::class.java, Hol::class.java, Evt::class.java, DevAspectState::class.java,
            EncryptionKey::class.java, EncryptionKeyRef::class.java).forEach { addAnnotatedClass(it) }
        setProperty("hibernate.connection.url", url)
        setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        setProperty("hibernate.hbm2ddl.auto", "create")
        setProperty("hibernate.globally_quoted_identifiers", "true")
        setImplicitNamingStrategy(ImplicitNamingStrategyComponentPathImpl.INSTANCE)
    }.buildSessionFactory()

    fun openSessionNoCache(): Session = sessionFactory.openSession().also { it.cacheMode = CacheMode.IGNORE }

    fun closeSession(session: Session) {
        if (transactionActive(session)) session.transaction.rollback()
        session.close()
    }

    fun fullyLoad(obj: Any): Any = Hibernate.unproxy(obj)

    fun loadEncryptionKey(session: Session, ref: EncryptionKeyRef): EncryptionKey? =
        session.get(EncryptionKeyRef::class.java, ref.unid)?.encryptionKey

    /** Applies [deltas] to the device's stored state in a transaction of its own. */
    fun changeDevAspectState(logPrefix: String, devUnid: Int, vararg deltas: DevStateDelta) {
        val session = openSessionNoCache()
        try {
            beginTransactionIfNotActive(session)
            changeDevAspectState(logPrefix, session, devUnid, *deltas)
            flushAndCommit(session)
        } finally {
            closeSession(session)
        }
    }

    fun changeDevAspectState(logPrefix: String, session: Session, devUnid: Int, vararg deltas: DevStateDelta) =
        changeDevAspectState(logPrefix, session, devUnid, DateTime(), DateTime(), false, *deltas)

    /**
     * Stores each delta's state on the device's PRIMARY aspect; a delta that changes the state
     * (or any delta when [force]) saves its event, attributed to the device.
     */
    fun changeDevAspectState(
        logPrefix: String, session: Session, devUnid: Int, hwDateTime: DateTime, now: DateTime,
        force: Boolean, vararg deltas: DevStateDelta
    ) {
        val dev = session.get(Dev::class.java, devUnid)
        val state = getDevAspectState(session, dev, DevAspect.PRIMARY, null)
            ?: DevAspectState().also { it.devUnid = devUnid; it.devAspect = DevAspect.PRIMARY }
        for (delta in deltas) {
            val changed = delta.applyTo(state)
            val evtBuilder = delta.evtBuilder ?: continue
            if (!changed && !force) continue
            if (evtBuilder.evt.evtDevRef == null) evtBuilder.dev(dev)
            if (evtBuilder.evt.hwDate == null) evtBuilder.hwDateTime_CheckAccuracy(hwDateTime)
            saveEvt(logPrefix, session, evtBuilder)
        }
        session.saveOrUpdate(state)
    }

    fun getDevAspectState(session: Session, dev: Dev, devAspect: DevAspect, unused: Any?): DevAspectState? =
        session.createQuery("select s from DevAspectState s where s.devUnid = :d and s.devAspect = :a", DevAspectState::class.java)
            .setParameter("d", dev.unid).setParameter("a", devAspect).uniqueResult()

    fun saveEvt(logPrefix: String, session: Session, evtBuilder: EvtBuilder) {
        session.save(evtBuilder.evt)
    }

    companion object {
        @JvmStatic
        fun beginTransactionIfNotActive(session: Session) {
            if (!transactionActive(session)) session.beginTransaction()
        }

        @JvmStatic
        fun transactionActive(session: Session): Boolean = session.transaction.isActive

        @JvmStatic
        fun flushAndCommit(session: Session) {
            session.flush()
            session.transaction.commit()
        }

        @JvmStatic
        fun getTimeZone(controller: Controller, defaultTimeZone: String): String = controller.timeZone ?: defaultTimeZone

        /** The holiday calendar of the controller's account (the first one stored), if any. */
        @JvmStatic
        fun getSingletonHolCal(session: Session, controller: Controller): HolCal? = getSingletonHolCal(session, controller.account)

        @JvmStatic
        fun getSingletonHolCal(session: Session, credHolder: CredHolder): HolCal? = getSingletonHolCal(session, credHolder.account)

        private fun getSingletonHolCal(session: Session, account: Account?): HolCal? =
            session.createQuery(
                "select h from HolCal h where " + (if (account == null) "h.account is null" else "h.account.unid = :a") +
                        " order by h.unid", HolCal::class.java)
                .also { q -> account?.let { q.setParameter("a", it.unid) } }
                .setMaxResults(1).uniqueResult()

        /** A stored event with the same external id, code and time as [evt]. */
        @JvmStatic
        fun findDuplicateEvt(session: Session, evt: Evt): Evt? =
            session.createQuery(
                "select e from Evt e where e.externalId = :x and e.evtCode = :c and e.hwDate = :t", Evt::class.java)
                .setParameter("x", evt.externalId).setParameter("c", evt.evtCode).setParameter("t", evt.hwDate)
                .setMaxResults(1).uniqueResult()

        /** The last stored event with an external id of the controller (of [evtCode] when given). */
        @JvmStatic
        fun findMostRecentEvtByController(session: Session, controllerUnid: Int, evtCode: EvtCode?): Evt? =
            session.createQuery(
                "select e from Evt e where e.evtControllerRef.unid = :c and e.externalId is not null" +
                        (if (evtCode == null) "" else " and e.evtCode = :code") + " order by e.unid desc", Evt::class.java)
                .setParameter("c", controllerUnid)
                .also { q -> evtCode?.let { q.setParameter("code", it.name) } }
                .setMaxResults(1).uniqueResult()

        @JvmStatic
        fun listCredHolderByIdNum(session: Session, idNum: String, accountUnid: Int?): List<CredHolder> =
            session.createQuery(
                "select c from CredHolder c where c.idNum = :i" +
                        (if (accountUnid == null) "" else " and c.account.unid = :a"), CredHolder::class.java)
                .setParameter("i", idNum)
                .also { q -> accountUnid?.let { q.setParameter("a", it) } }
                .list()
    }
}
