/*
 * Holds one immutable snapshot of model comparison, feedback voting, monitoring, paged history,
 * access policy, catalog and audio recording state, with a default for every field so an empty
 * instance is a valid start.
 */
package org.belvotro.app

/**
 * As a data class, it lets each change be written with copy, which keeps every other field.
 */
data class ModelLabState(
    val models: List<ModelChoice> = emptyList(),
    val loadingModels: Boolean = false,
    val modelError: String? = null,
    val comparing: Boolean = false,
    val comparison: ComparisonResult? = null,
    val selected: FeedbackResult? = null,
    val comparisonMessage: String? = null,
    val voting: Boolean = false,
    val summary: MonitorSummary? = null,
    val history: List<HistoryRun> = emptyList(),
    val languageFilter: String = "",
    val loadingHistory: Boolean = false,
    val moreHistory: Boolean = false,
    val historyMessage: String? = null,
    val policy: ModelAccessPolicy? = null,
    val policyNotice: String? = null,
    val catalog: ModelLabCatalog? = null,
    val catalogError: String? = null,
    val catalogIdentity: List<String>? = null,
    val audioStage: AudioLabStage = AudioLabStage.IDLE,
    val recordingStartedAt: Long = 0,
    val audioComparison: AudioComparisonResult? = null,
    val audioMessage: String? = null,
    val hasRecordedAudio: Boolean = false,
) {
    /**
     * Computed on each read, so it cannot disagree with audioStage, and it is left out of equals
     * and copy.
     */
    val audioBusy: Boolean get() = audioStage != AudioLabStage.IDLE
}
