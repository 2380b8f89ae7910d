package org.belvotro.app

/**
 * The model/policy console UI state. [snapshot] is the last loaded server copy (null until the
 * first load). [audience] is the selected audience. [draft] holds the per-group edits. [loading]
 * and [saving] mark the running load and save. [error] is the last error shown. [conflict] marks a
 * save conflict. [saved] marks a finished save. [changed] is derived from [snapshot] and [draft].
 */
data class ModelPolicyState(
    val snapshot: AdminModelPolicies? = null,
    val audience: String = "tester",
    val draft: Map<String, PolicyGroup> = emptyMap(),
    val loading: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
    val conflict: Boolean = false,
    val saved: Boolean = false,
) {
    /** The group names that differ between [draft] and the snapshot's [audience] entry. */
    val changed: List<String>
        get() {
            // Before the first load nothing counts as changed.
            val snap = snapshot ?: return emptyList()
            // With no policies for this audience, every group whose draft entry is not null counts
            // as changed.
            val targetPolicies = snap.policies[audience]
            // A group missing from the draft compares as null, so it counts as changed when the
            // snapshot holds a value for it. Groups compare as they are saved, so a rule kept for
            // a model that was ticked and unticked again is no change.
            return policyGroups.filter { group -> draft[group]?.json()?.toString() != targetPolicies?.get(group)?.json()?.toString() }
        }
}
