// Stand-in for the Unity Ads SDK: the initialization request's quick capabilities.
package gatewayprotocol.v1

object InitializationRequestOuterClass {
    class QuickCapabilities private constructor() {
        data class Android(val capabilities: List<Capability>) {
            /**
             * Unlike protobuf-generated enums, these constants have no getNumber wire value.
             */
            enum class Capability {
                CAPABILITY_CRONET,
                CAPABILITY_CRONET_FALLBACK_PROVIDER,
                CAPABILITY_OKHTTP3,
                CAPABILITY_PLAY_SERVICES_BASE,
                CAPABILITY_OMID,
                CAPABILITY_INSTALL_REFERRER,
                CAPABILITY_APP_SET_ID,
                CAPABILITY_FIREBASE_INSTALLATIONS,
                CAPABILITY_BILLING_CLIENT,
                CAPABILITY_AD_QUALITY,
                CAPABILITY_WORK_MANAGER,
                CAPABILITY_WORK_MANAGER_DATABASE_IMPL,
                CAPABILITY_ANDROIDX_STARTUP_PROVIDER,
            }
        }
    }
}
