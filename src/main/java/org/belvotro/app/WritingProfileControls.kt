/*
 * Loads the server's AI writing profile table, lets an operator pick a model and reasoning effort
 * for each writing operation and quality, and saves the table back. parseWritingProfiles turns a
 * JSON response into a revision plus a map keyed "operation/quality". WritingProfileControls
 * fetches into loaded, copies its values into an editable draft, and each ProfileChoiceMenu pick
 * replaces one draft entry. Saving sends the whole draft with the loaded revision and replaces
 * both states with the server's reply; reloading bumps a counter that reruns the fetch.
 */
package org.belvotro.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Each pair is the JSON key and the shown label; with writingQualities this defines six profile
 * slots, three operations times two qualities.
 */
private val writingOperations = listOf(
    "dictation" to "받아쓰기 정리",
    "create" to "새 글 작성",
    "revise" to "글 수정"
)

private val writingQualities = listOf(
    "default" to "기본",
    "enhanced" to "더 정교하게"
)

/**
 * Every operation and quality object must be present, since the org.json getters throw
 * JSONException on a missing key or wrong type, so a partial response fails as a whole. For
 * example, "revise" and "enhanced" yield the key "revise/enhanced".
 */
internal fun parseWritingProfiles(body: JSONObject): WritingProfileSnapshot {
    val values = body.getJSONObject("profiles").let { profiles ->
        writingOperations.flatMap { (operation, _) ->
            writingQualities.map { (quality, _) ->
                val item = profiles.getJSONObject(operation).getJSONObject(quality)
                "$operation/$quality" to WritingProfileChoice(
                    model = item.getString("model_id"),
                    effort = item.getString("reasoning_effort")
                )
            }
        }.toMap()
    }
    return WritingProfileSnapshot(body.getInt("revision"), values)
}

@Composable
fun WritingProfileControls(settings: AppSettings, models: List<ModelChoice>, enabled: Boolean) {
    // All state is remembered against the connection fields, so changing server, token, auth mode
    // or account starts over with an empty draft and a fresh load; bumping this counter forces a
    // refetch on the same connection.
    val reloadRevision = remember(settings.server, settings.token, settings.authMode, settings.accountId) { mutableIntStateOf(0) }
    val loaded = remember(settings.server, settings.token, settings.authMode, settings.accountId) {
        mutableStateOf<WritingProfileSnapshot?>(null)
    }
    val draft = remember(settings.server, settings.token, settings.authMode, settings.accountId) {
        mutableStateOf<Map<String, WritingProfileChoice>>(emptyMap())
    }
    val loading = remember(settings.server, settings.token, settings.authMode, settings.accountId) {
        mutableStateOf(false)
    }
    val saving = remember(settings.server, settings.token, settings.authMode, settings.accountId) {
        mutableStateOf(false)
    }
    val message = remember(settings.server, settings.token, settings.authMode, settings.accountId) {
        mutableStateOf("")
    }
    val scope = rememberCoroutineScope()
    // Reruns on any connection change or reloadRevision bump, and a restart cancels a fetch still
    // running.
    LaunchedEffect(settings.server, settings.token, settings.authMode, settings.accountId, reloadRevision.intValue) {
        loading.value = true
        message.value = ""
        try {
            val snapshot = parseWritingProfiles(ApiClient(settings).get("/v1/admin/writing-profiles"))
            loaded.value = snapshot
            draft.value = snapshot.values
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A null snapshot hides the editor, and the reload button appears once loading ends.
            loaded.value = null
            message.value = "글쓰기 프로필을 불러오지 못했습니다."
        } finally {
            loading.value = false
        }
    }

    SettingsSection("AI 글쓰기 프로필 · 운영자") {
        Text("작업별 기본·추가 처리 모델과 추론 강도", color = QuietColors.muted)
        if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (!loading.value && loaded.value == null) TextButton({ reloadRevision.intValue += 1 }) { Text("다시 불러오기") }
        loaded.value?.let { loadedSnapshot ->
            writingOperations.forEach { (operation, operationLabel) ->
                Text(operationLabel, fontWeight = FontWeight.SemiBold)
                writingQualities.forEach { (quality, qualityLabel) ->
                    val key = "$operation/$quality"
                    // A slot absent from the draft is skipped rather than drawn empty.
                    val current = draft.value[key] ?: return@forEach
                    // Only available models that declare reasoning efforts are offered, and the
                    // model menu is disabled when none qualify.
                    val selectableModels = models.filter { it.available && it.reasoningEfforts.orEmpty().isNotEmpty() }
                    val selectedModel = models.firstOrNull { it.id == current.model }
                    // If the current model is unknown or lists no efforts, the effort menu offers
                    // only the stored effort.
                    val selectedEfforts = selectedModel?.reasoningEfforts.orEmpty().ifEmpty { listOf(current.effort) }
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(qualityLabel, color = QuietColors.muted)
                        // A new model keeps the current effort if it lists it, else takes its
                        // default, then its first effort, then the old effort. Example: effort
                        // "high", new model lists "low" and "medium" with default "medium", so
                        // "medium" is stored.
                        ProfileChoiceMenu(
                            label = "모델",
                            selected = current.model,
                            // The current model stays listed even when it is not among the selectable ones.
                            options = (selectableModels.map { it.id to it.name } + (current.model to (selectedModel?.name ?: current.model))).distinctBy { it.first },
                            enabled = enabled && !loading.value && !saving.value && selectableModels.isNotEmpty(),
                            onChoose = { modelId ->
                                val newModel = models.firstOrNull { it.id == modelId }
                                val efforts = newModel?.reasoningEfforts.orEmpty()
                                val effort = current.effort.takeIf { it in efforts }
                                    ?: newModel?.reasoningDefault
                                    ?: newModel?.reasoningEfforts?.firstOrNull()
                                    ?: current.effort
                                draft.value = draft.value + (key to WritingProfileChoice(modelId, effort))
                            }
                        )
                        // Picking an effort keeps this slot's model unchanged.
                        ProfileChoiceMenu(
                            label = "추론",
                            selected = current.effort,
                            options = selectedEfforts.map { it to it },
                            enabled = enabled && !loading.value && !saving.value,
                            onChoose = { effort -> draft.value = draft.value + (key to current.copy(effort = effort)) }
                        )
                    }
                }
                HorizontalDivider()
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Enabled only while the draft differs from the loaded values. The body is built
                // from the draft at click time, before the coroutine starts, and carries the
                // loaded revision as expected_revision.
                Button(
                    onClick = {
                        saving.value = true
                        message.value = ""
                        val body = JSONObject().put("expected_revision", loadedSnapshot.revision)
                        val profiles = JSONObject()
                        writingOperations.forEach { (operation, _) ->
                            val qualities = JSONObject()
                            writingQualities.forEach { (quality, _) ->
                                val item = draft.value.getValue("$operation/$quality")
                                qualities.put(quality, JSONObject().put("model_id", item.model).put("reasoning_effort", item.effort))
                            }
                            profiles.put(operation, qualities)
                        }
                        body.put("profiles", profiles)
                        scope.launch {
                            runCatching {
                                ApiClient(settings).put("/v1/admin/writing-profiles", body)
                            }.onSuccess {
                                // The reply becomes the new base, so its revision is sent next
                                // time and Save disables again as the draft now equals the loaded
                                // values.
                                val updated = parseWritingProfiles(it)
                                loaded.value = updated
                                draft.value = updated.values
                                message.value = "저장했습니다. 이후 새 글·수정 작업부터 적용됩니다."
                            }.onFailure {
                                // Cancellation is rethrown instead of being shown as a save error.
                                message.value = if (it is CancellationException) throw it else "저장하지 못했습니다. 모델과 추론 강도를 다시 확인해 주세요."
                            }
                            saving.value = false
                        }
                    },
                    enabled = enabled && !loading.value && !saving.value && draft.value != loadedSnapshot.values
                ) { Text("설정 저장") }
                // Reverting refetches and overwrites the draft; it is blocked only while saving.
                TextButton(onClick = { reloadRevision.intValue += 1 }, enabled = !saving.value) { Text("되돌리기") }
            }
        }
        if (message.value.isNotEmpty()) {
            // Success is told apart from errors by the opening words of the success message.
            Text(message.value, color = if (message.value.startsWith("저장했습니다")) QuietColors.blue else MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * Shows an outlined button with the label and the display text of the selected option, or the raw
 * selected value when no option matches, and opens a dropdown of all options.
 */
@Composable
private fun ProfileChoiceMenu(
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    onChoose: (String) -> Unit
) {
    val expanded = remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = enabled
        ) { Text("$label: ${options.firstOrNull { it.first == selected }?.second ?: selected}") }
        // Dismissing outside the menu only closes it; a pick closes it first and then reports the
        // value.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            options.forEach { (value, text) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = {
                        expanded.value = false
                        onChoose(value)
                    }
                )
            }
        }
    }
}
