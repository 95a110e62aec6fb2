/*
 * Declares an empty driver class with no members or behavior.
 */
package z9.drivers.salto.ship

class SaltoShipDriver
