/* Stand-in for the z9 host platform (not part of the driver): printable references used in log lines. */
package z9.xml

import z9.om.Site
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.Dev
import z9.om.dev.types.Door

class DevRef(dev: Dev) {
    private val text = "${dev.devType}(unid=${dev.unid} name=${dev.name})"
    override fun toString() = text
}

class DoorRef(door: Door) {
    private val text = DevRef(door).toString()
    override fun toString() = text
}

class SiteRef(site: Site) {
    private val text = "Site(unid=${site.unid} name=${site.name})"
    override fun toString() = text
}

class EncryptionKeyRefRef(ref: EncryptionKeyRef) {
    private val text = "EncryptionKeyRef(unid=${ref.unid})"
    override fun toString() = text
}
