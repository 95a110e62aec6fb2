/* Stand-in for the z9 host platform (not part of the driver): a credential data layout; SALTO templates ignore it. */
package z9.om.cred.datalayout

class DataLayout
