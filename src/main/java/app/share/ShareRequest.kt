/*
 * Mutable holder for a share request's type, message and optional data map, built through two
 * factory methods.
 */
package app.share

class ShareRequest {
    companion object FACTORY {

        fun create(type: Int = -1, message: String = ""): ShareRequest {
            val shareRequest = ShareRequest()
            shareRequest.type = type
            shareRequest.message = message
            return shareRequest
        }


        /**
         * Leaves type at its default of 0, unlike create, whose default is -1.
         */
        fun createFromMessage(message: String = ""): ShareRequest {
            val shareRequest = ShareRequest()
            shareRequest.message = message
            return shareRequest
        }

    }

    var type: Int = 0
    /**
     * Neither factory sets data; callers assign it afterwards.
     */
    var data: Map<String, Any>? = null
    var message: String = ""


}
