// Stand-in for the Unity Ads SDK: the gateway protocol's public error codes.
package gatewayprotocol.v1

object ErrorOuterClass {
    enum class PublicErrorCode(val number: Int) {
        PUBLIC_ERROR_CODE_INIT_UNKNOWN(1),
        PUBLIC_ERROR_CODE_TIMEOUT(2),
        PUBLIC_ERROR_CODE_SHOW_EXPIRED(3),
        PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN(4),
        PUBLIC_ERROR_CODE_SHOW_INTERNAL(5),
    }
}
