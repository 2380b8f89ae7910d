package org.belvotro.app

import org.json.JSONArray
import org.json.JSONObject

internal fun parseVoiceResult(
    body: JSONObject,
    targetLanguage: String?,
    expectedRequestId: String? = null,
    writingMode: String = "cleanup",
): VoiceResult {
    // Shape check before any field is read: request_id, transcript and final_text must be strings
    // and requires_review a real boolean, so a numeric or missing value fails here instead of
    // being coerced by getString below. When a caller passes expectedRequestId, a body answering
    // another request is rejected as invalid_rewrite.
    if (body.opt("request_id") !is String ||
        expectedRequestId != null && body.optString("request_id") != expectedRequestId ||
        body.opt("transcript") !is String ||
        body.opt("final_text") !is String ||
        body.opt("requires_review") !is Boolean
    ) throw ApiFailure("invalid_rewrite")
    // Any mode other than cleanup must be echoed back exactly in both writing_mode and operation,
    // with source_text present and target_language matching the request (null on both sides counts
    // as a match). A server that ignored the mode and returned a plain cleanup fails here as
    // writing_mode_unavailable rather than passing off cleanup text as the requested mode.
    if (writingMode != "cleanup" &&
        (body.optString("writing_mode") != writingMode ||
            body.optString("operation") != writingMode ||
            body.opt("source_text") !is String ||
            body.nullableString("target_language") != targetLanguage)
    ) throw ApiFailure("writing_mode_unavailable")
    // Translation is checked after the mode check, so a writing-mode mismatch reports
    // writing_mode_unavailable even when translation fields are also wrong. optString yields an
    // empty string for a missing key, which never equals a non-null target, so an absent
    // target_language is rejected.
    if (targetLanguage != null &&
        (body.optString("target_language") != targetLanguage || body.opt("source_text") !is String)
    ) throw ApiFailure("invalid_translation")
    // Every getString and getBoolean here is guarded by the checks above, so none of them can
    // throw. model_id and language fall back to empty strings when absent, while run_id,
    // source_text and target_language stay null. writingMode is taken from the caller, not the
    // body.
    return VoiceResult(
        requestId = body.getString("request_id"),
        transcript = body.getString("transcript"),
        finalText = body.getString("final_text"),
        requiresReview = body.getBoolean("requires_review"),
        runId = body.nullableString("run_id"),
        modelId = body.optString("model_id"),
        language = body.optString("language"),
        sourceText = body.nullableString("source_text"),
        targetLanguage = body.nullableString("target_language"),
        writingMode = writingMode,
    )
}

/**
 * cleanup adds no fields, so the request stays in its plain form. tone adds writing_mode plus
 * three tone fields, with examples sent as one JSON array string, for example ["hi","thanks"]. Any
 * other mode sends writing_mode alone.
 */
internal fun writingFields(options: RecordingOptions): Map<String, String> =
    if (options.writingMode == "cleanup") emptyMap() else mapOf("writing_mode" to options.writingMode) +
        if (options.writingMode == "tone") mapOf(
            "tone_style" to options.toneStyle,
            "tone_strength" to options.toneStrength.toString(),
            "tone_examples" to JSONArray(options.toneExamples).toString(),
        ) else emptyMap()

/**
 * Maps a server error code to a user-facing message. Several aliases share one message, so old and
 * new spellings of a code read the same. Non-ApiFailure errors have a null code and fall through
 * to the status branch.
 */
internal fun friendlyError(error: Throwable): String = when ((error as? ApiFailure)?.code) {
    "unauthorized", "missing_token" -> appText(R.string.ui_check_your_sign_in_or_connection_details_again_21f1)
    "invalid_credentials" -> appText(R.string.ui_sign_in_again_with_your_google_account_35fa)
    "rate_limited" -> appText(R.string.dictation_rate_limited)
    "auth_rate_limited" -> appText(R.string.ui_too_many_sign_in_attempts_try_again_in_one_minute_eb0e)
    "provider_rate_limited" -> appText(R.string.ui_cloud_processing_limit_reached_retry_when_the_limit_4906)
    "insufficient_credits" -> appText(R.string.credits_insufficient)
    "usage_limit_reached" -> appText(R.string.ui_monthly_limit_reached_check_usage_and_plans_on_the_a_07d5)
    "edit_scope_unavailable", "invalid_edit_scope" -> "서버 또는 앱 업데이트가 필요합니다. 범위가 보호되는 텍스트 편집을 사용할 수 없습니다."
    "command_speech_required" -> "명령이 인식되지 않았습니다. 다시 말씀해 주세요."
    "command_unavailable" -> "명령 결과를 확인할 수 없습니다. 다시 시도해 주세요."
    "invalid_command_result" -> "명령 결과를 확인할 수 없습니다. 다시 시도해 주세요."
    "command_trigger_conflict", "command_conflict" -> "다른 기기에서 변경됐거나 호출 문구가 중복됩니다. 최신 내용을 확인해 주세요. 초안은 유지됩니다."
    "account_required" -> "문구·메모·단축 작업 저장에는 계정 로그인이 필요합니다."
    "auth_method_disabled", "oauth_only" -> appText(R.string.ui_only_google_sign_in_is_available_update_the_app_and_a11a)
    "email_rate_limited", "verification_rate_limited" -> appText(R.string.ui_too_many_verification_requests_please_retry_later_7dce)
    "email_unavailable", "email_auth_unavailable", "email_delivery_failed" -> appText(R.string.ui_could_not_send_the_verification_email_please_retry_l_f1f6)
    "invalid_code", "verification_invalid", "invalid_email_code" -> appText(R.string.ui_check_your_verification_code_expired_or_replaced_cod_704a)
    "invalid_verification" -> appText(R.string.ui_check_your_verification_code_expired_or_replaced_cod_704a)
    "invalid_verification_token" -> appText(R.string.ui_email_verification_expired_or_was_already_used_reque_a658)
    "verification_expired", "challenge_expired" -> appText(R.string.ui_verification_expired_request_a_new_code_9fe8)
    "email_verification_required" -> appText(R.string.ui_complete_email_verification_on_the_account_screen_5621)
    "account_link_required" -> appText(R.string.ui_could_not_safely_link_your_existing_and_google_accou_07d3)
    "personal_connection_required" -> appText(R.string.ui_could_not_verify_the_personal_connection_check_tails_e3f7)
    "public_service_switch_required" -> appText(R.string.ui_could_not_verify_the_existing_connection_switch_to_s_5809)
    "account_unavailable" -> appText(R.string.ui_cannot_create_an_account_with_this_email_sign_in_or_32c8)
    "consent_required" -> appText(R.string.ui_review_and_accept_the_latest_policies_on_the_account_5a58)
    "invite_unavailable", "invite_not_found" -> appText(R.string.plans_invite_unavailable)
    "invite_already_registered" -> appText(R.string.plans_invite_already)
    "invite_first_subscription_only" -> appText(R.string.plans_invite_first)
    "realtime_unavailable" -> appText(R.string.dictation_realtime_unavailable)
    "realtime_plan_required", "plan_required" -> appText(R.string.dictation_plan_required)
    "dictation_update_required" -> appText(R.string.dictation_update_required)
    "realtime_backpressure" -> appText(R.string.dictation_slow_connection)
    "busy" -> appText(R.string.dictation_busy)
    "preview_not_configured" -> appText(R.string.preview_not_configured)
    "deployment_mismatch" -> appText(R.string.deployment_mismatch)
    "invalid_audio", "audio_too_long" -> appText(R.string.ui_try_recording_again_recordings_can_be_up_to_60_secon_9322)
    "unsupported_model", "invalid_model" -> appText(R.string.ui_this_model_is_unavailable_check_the_model_list_again_cf7c)
    "invalid_server" -> appText(R.string.ui_could_not_verify_automatic_connection_details_please_06a8)
    "bootstrap_unavailable" -> appText(R.string.ui_automatic_connection_is_being_prepared_please_retry_14fe)
    "google_auth_unavailable", "oauth_not_configured" -> appText(R.string.ui_google_sign_in_is_being_prepared_please_check_again_c882)
    "google_login_failed" -> appText(R.string.ui_could_not_start_google_sign_in_check_google_play_ser_2961)
    "google_login_cancelled" -> appText(R.string.ui_google_sign_in_canceled_22f4)
    "google_account_mismatch", "oauth_account_mismatch" -> appText(R.string.ui_choose_the_google_account_linked_to_your_current_say_c10c)
    "invalid_google_token", "google_invalid_token", "oauth_invalid_token", "google_verification_failed" -> appText(R.string.ui_could_not_verify_google_sign_in_please_start_again_825f)
    "google_challenge_invalid", "invalid_google_challenge" -> appText(R.string.ui_google_authentication_expired_please_start_sign_in_a_83a8)
    "google_challenge_expired", "oauth_challenge_expired", "oauth_challenge_invalid" -> appText(R.string.ui_google_authentication_expired_please_start_sign_in_a_83a8)
    "pending_expired", "conversation_not_found", "conversation_expired" -> appText(R.string.ui_direction_confirmation_expired_start_the_conversatio_4a4e)
    "conversation_conflict", "direction_conflict" -> appText(R.string.ui_this_turn_was_processed_in_another_direction_please_5535)
    "request_cancelled" -> appText(R.string.ui_this_voice_input_was_canceled_please_speak_again_cdfe)
    "history_unavailable", "monitoring_unavailable" -> appText(R.string.ui_could_not_load_history_voice_input_is_still_availabl_f6f8)
    "login_required" -> appText(R.string.ui_sign_in_with_google_on_the_account_screen_f08a)
    "accounts_unavailable" -> appText(R.string.ui_account_features_are_being_prepared_please_retry_lat_2f67)
    "confirmation_required" -> appText(R.string.ui_enter_delete_in_the_account_deletion_confirmation_fi_8301)
    "google_account_required" -> appText(R.string.ui_sign_in_again_with_google_before_deleting_your_accou_868b)
    "export_failed" -> appText(R.string.ui_could_not_save_the_file_choose_a_save_location_again_914b)
    "provider_budget_context_required" -> appText(R.string.launch_processing_preparation)
    "provider_budget_unconfirmed", "provider_budget_reservation_exceeded" -> appText(R.string.launch_processing_preparation)
    "provider_budget_exhausted" -> appText(R.string.launch_service_paused)
    "provider_user_budget_exhausted" -> appText(R.string.launch_account_paused)
    "request_outcome_unknown" -> appText(R.string.launch_outcome_unknown)
    "request_result_unavailable" -> appText(R.string.launch_result_unavailable)
    "invalid_translation" -> appText(R.string.ui_the_translation_could_not_be_verified_so_nothing_was_a67a)
    "invalid_rewrite" -> appText(R.string.ui_the_edited_result_could_not_be_verified_so_nothing_w_939d)
    "writing_mode_unavailable" -> appText(R.string.writing_mode_unavailable)
    "provider_not_configured", "server_not_configured" -> appText(R.string.ui_the_server_needs_voice_processing_configuration_40be)
    "provider_timeout" -> appText(R.string.ui_the_model_response_is_delayed_please_retry_later_022d)
    "provider_error", "provider_unavailable" -> appText(R.string.ui_the_cloud_model_did_not_respond_choose_another_model_6743)
    "invalid_request" -> appText(R.string.ui_check_your_input_9df1)
    else -> when ((error as? ApiFailure)?.httpStatus) {
        // Fallback by HTTP status for codes not listed above. 429 means retry later and any 5xx
        // reads as a delayed response. Everything else, including a null status for non-ApiFailure
        // errors, is treated as a connection problem.
        429 -> appText(R.string.ui_too_many_requests_please_retry_later_08cf)
        in 500..599 -> appText(R.string.ui_the_model_response_is_delayed_please_retry_later_022d)
        else -> appText(R.string.ui_could_not_connect_check_your_internet_connection_and_bc6e)
    }
}
