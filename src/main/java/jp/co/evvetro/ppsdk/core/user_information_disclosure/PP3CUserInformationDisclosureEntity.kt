package jp.co.evvetro.ppsdk.core.user_information_disclosure

import java.io.Serializable

/**
 * The user information disclosure that the disclosure activities show (intent extra
 * INTENT_KEY_DATA_ENTITY).
 */
data class PP3CUserInformationDisclosureEntity(
    val title: String?,
    val message: String?
) : Serializable
