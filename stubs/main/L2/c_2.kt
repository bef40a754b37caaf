// Stand-in for the Douyin open SDK's answer to a share to a contact (L2.c_2): Douyin's error code
// (20000 is success) and message.
package L2

class c_2(val errorCode: Int, val errorMsg: String?)
