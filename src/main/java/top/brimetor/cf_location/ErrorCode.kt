/*
 * Integer status codes: 1 for success, -1 for missing permission.
 */
package top.brimetor.cf_location

object ErrorCode {
    const val SUCCESS = 1;
    const val PERMISSION_DENY = -1;
}
