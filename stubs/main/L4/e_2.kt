// Stand-in for the QQ connect SDK's error (L4.e_2): a code, a message (b) and details.
package L4

class e_2(val a: Int, val b: String?, val c: String?)
