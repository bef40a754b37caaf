package talveren.douyin

/**
 * The share waiting for Douyin's answer: Douyin answers a share to its publish page with a
 * J2.c_2 and a share to a contact (images or a web page) with an L2.c_2.
 */
interface ShareCallback {
    fun onShareResponse(response: J2.c_2)

    fun onOpenResponse(response: L2.c_2)
}
