// Stand-in for the QQ connect SDK's error (com.tencent.tauth.UiError): a code, a message and details.
package com.tencent.tauth

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)
