/*
 * Renders an operator-only pricing screen in Compose, plus the JSON-to-text helpers that it and
 * other cost views share. AdminCostPricingScreen reads an AdminCostsState and lists each catalog
 * model with its draft price. It opens PriceEditor for one model and sends the validated
 * JSONObject back through viewModel.price. viewModel.save is reached only from a confirmation
 * dialog that lists drafts differing from the saved prices. Which dialog is open is local screen
 * state, while loading, saving, conflict and change flags come from the view model and disable
 * controls. costValue and costNumber turn absent or null keys into fixed placeholder text, so
 * partial data still renders.
 */
package org.belvotro.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

// Copies the reference values over the current price; "long_context" is merged key by key instead of replaced.
fun importReferencePrice(current: JSONObject, reference: JSONObject): JSONObject {
    // Parsing the text of current gives an independent copy, so the puts below never alter the
    // caller's object; keys that exist only in current survive unchanged.
    val updated = JSONObject(current.toString())
    for (key in reference.keys()) {
        // Merging happens only when both sides hold an object; otherwise the reference value
        // replaces the current one. For example, current {threshold_tokens: 200000,
        // input_usd_per_million: 3} merged with reference {input_usd_per_million: 6} keeps the
        // threshold and yields input 6.
        if (key == "long_context" && current.optJSONObject(key) != null && reference.optJSONObject(key) != null) {
            // The nested object is copied as well, so the merge leaves current's long_context
            // untouched.
            val value = JSONObject(current.getJSONObject(key).toString())
            val source = reference.getJSONObject(key)
            for (nested in source.keys()) value.put(nested, source.get(nested))
            updated.put(key, value)
        } else updated.put(key, reference.get(key))
    }
    return updated
}

/**
 * Collects the objects in the array under key; non-object elements are skipped, and a missing or
 * non-array key yields an empty list.
 */
private fun JSONObject.items(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return buildList { for (index in 0 until array.length()) array.optJSONObject(index)?.let(::add) }
}

/**
 * Returns a placeholder when the object is null, the key is absent or the value is JSON null;
 * otherwise it returns the raw value's toString, so numbers are not reformatted.
 */
fun costValue(value: JSONObject?, key: String): String {
    if (value == null || !value.has(key) || value.isNull(key)) return "미제공"
    return value.opt(key)?.toString().orEmpty()
}

/**
 * Formats to eight decimals under Locale.US, which guarantees a period separator for trimEnd('.'),
 * then strips trailing zeros and the dot: 2.5 gives "2.50000000", then "2.5"; 10 gives "10.", then
 * "10". A non-numeric value reads as NaN through optDouble and prints as "NaN".
 */
fun costNumber(value: JSONObject?, key: String): String {
    if (value == null || !value.has(key) || value.isNull(key)) return "미확인"
    return String.format(Locale.US, "%.8f", value.optDouble(key)).trimEnd('0').trimEnd('.')
}

/**
 * Several backend keys share one label, for example "dictation" and "stt". Unknown keys are shown
 * as they are, and a blank key shows the unknown-value text.
 */
fun costStageLabel(key: String): String = when (key) {
    "dictation", "stt" -> appText(R.string.insights_stage_voice)
    "realtime", "realtime_stt" -> appText(R.string.insights_stage_realtime)
    "preview" -> appText(R.string.insights_stage_preview)
    "edit", "rewrite" -> appText(R.string.insights_stage_edit)
    "input" -> appText(R.string.insights_stage_input)
    else -> key.ifBlank { appText(R.string.insights_unknown_value) }
}

/**
 * Same scheme as costStageLabel: known statuses get localized text, unknown ones appear raw, and
 * blank ones fall back to the unknown-value text.
 */
fun costStatusLabel(key: String): String = when (key) {
    "completed" -> appText(R.string.insights_status_completed)
    "failed" -> appText(R.string.insights_status_failed)
    "failed_or_cancelled" -> appText(R.string.insights_status_failed_or_cancelled)
    "cancelled" -> appText(R.string.insights_status_cancelled)
    "pending" -> appText(R.string.insights_status_pending)
    "exempt" -> appText(R.string.insights_status_exempt)
    "refunded" -> appText(R.string.insights_status_refunded)
    "disabled" -> appText(R.string.insights_status_disabled)
    else -> key.ifBlank { appText(R.string.insights_unknown_value) }
}

/**
 * Bordered, rounded full-width container that stacks its children with 8dp spacing.
 */
@Composable
fun CostCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp), QuietColors.background, border = BorderStroke(1.dp, QuietColors.line)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
fun CostUsage(usage: JSONObject?, missing: JSONObject? = null) {
    // Prints one line per usage metric in this fixed order, whether or not usage holds it; absent
    // values show the costValue placeholder.
    listOf(
        "audio_seconds" to "공급자 음성(초)",
        "sent_audio_seconds" to "전송 음성(초)",
        "input_tokens" to "입력",
        "cache_read_tokens" to "캐시 읽기",
        "cache_write_tokens" to "캐시 쓰기(5분)",
        "cache_write_1h_tokens" to "캐시 쓰기(1시간)",
        "output_tokens" to "출력",
        "reasoning_tokens" to "추론(출력에 포함)",
    ).forEach { (key, label) ->
        val missingCount = missing?.optInt(key) ?: 0
        // missing counts, per metric, the calls that did not report it; optInt gives 0 for absent
        // keys, so missing {"output_tokens": 3} adds a suffix only to the output line, with count
        // 3.
        val suffix = if (missingCount > 0) " (미제공 ${missingCount}건)" else ""
        Text("$label: ${costValue(usage, key)}$suffix", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun CostSummary(summary: JSONObject) {
    // Prefers total_requests and total_calls when present and otherwise falls back to requests and
    // calls, so either summary shape renders.
    Text("요청 ${costValue(summary, "total_requests".takeIf { summary.has(it) } ?: "requests")} · 호출 ${costValue(summary, "total_calls".takeIf { summary.has(it) } ?: "calls")}", fontWeight = FontWeight.SemiBold)
    Text("계산 원가 ${costNumber(summary, "known_cost_krw")}원 · 미확인 ${costValue(summary, "unknown_calls")}건")
    Text("관측 사용량 계산액 ${costNumber(summary, "calculated_cost_krw")}원 · 추정액 ${costNumber(summary, "estimated_cost_krw")}원", style = MaterialTheme.typography.bodySmall)
    CostUsage(summary.optJSONObject("usage"), summary.optJSONObject("usage_missing_calls"))
}

/**
 * Dropdown picker over (value, label) pairs; select receives the pair's value, never its label.
 */
@Composable
fun CostChoice(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    enabled: Boolean,
    select: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
        Box {
            // The button shows the label of the option matching value; with no match it shows
            // value itself, or the "all" text when value is blank.
            val selected = options.firstOrNull { it.first == value }?.second ?: value.ifBlank { "전체" }
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier.semantics { contentDescription = "$label: $selected" },
                enabled = enabled,
            ) { Text(selected) }
            // The menu shows only while expanded and enabled are both true. Disabling hides an
            // open menu but leaves expanded set, so it reappears if enabled turns true again.
            DropdownMenu(expanded && enabled, { expanded = false }) {
                // The menu is closed before select runs.
                options.forEach { (optionValue, optionLabel) -> DropdownMenuItem(text = { Text(optionLabel) }, onClick = { expanded = false; select(optionValue) }) }
            }
        }
    }
}

/**
 * Pricing review screen: shows each catalog model's draft price, edits one at a time, and saves
 * all drafts after an explicit confirmation.
 */
@Composable
fun AdminCostPricingScreen(state: AdminCostsState, viewModel: AdminCostsViewModel, back: () -> Unit) {
    // Holds the catalog entry whose editor is open; null means no editor is shown.
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var confirmReset by remember { mutableStateOf(false) }
    var discardChanges by remember { mutableStateOf(false) }
    val saveScroll = rememberScrollState()
    // Almost every input and button keys off this, so nothing can be edited while a load or save
    // is in flight.
    val editable = !state.loading && !state.saving
    // With unsaved changes, leaving asks through the discard dialog instead of navigating back at
    // once.
    fun leave() {
        if (state.changed) discardChanges = true else back()
    }
    // System back is ignored while a save runs, matching the header's back action.
    BackHandler { if (!state.saving) leave() }
    // A save that succeeded, or prices going null, closes both the confirmation dialog and any
    // open editor.
    LaunchedEffect(state.prices, state.saved) {
        if (state.saved || state.prices == null) { confirmReset = false; editing = null }
    }

    Column(Modifier.fillMaxSize()) {
        AppPageHeader(appText(R.string.insights_prices)) { if (!state.saving) leave() }
        if (state.loading || state.saving) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(Modifier.weight(1f).verticalScroll(saveScroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Falls back to "stable" both when prices is null and when the channel key is missing.
            val channel = state.prices?.optString("channel", "stable") ?: "stable"
            Text("$channel · 운영자 전용", color = QuietColors.blue, style = MaterialTheme.typography.bodySmall)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Retry appears when nothing is loaded or the view model reports a conflict, and it
            // reloads through loadPrices.
            if (state.prices == null || state.conflict) OutlinedButton(onClick = viewModel::loadPrices, enabled = editable) { Text("재시도") }
            Text("공식 참고 가격과 적용 가격", style = MaterialTheme.typography.titleMedium)
            Text("검토한 출처·확인일·환율로 저장하면 이후 시작하는 요청에 적용돼요. 진행 중 요청과 과거 원가는 시작 당시 가격을 유지해요.", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
            Text("사용자 크레딧 정책: ${if (state.policy?.optBoolean("enabled") == true) "활성" else "비활성"} · 버전 ${costValue(state.policy, "revision")}")
            Text("적용 가격 버전 ${costValue(state.prices, "revision")}")
            OutlinedTextField(value = state.exchange, onValueChange = viewModel::exchange, label = { Text("1 USD = KRW") }, singleLine = true, modifier = Modifier.fillMaxWidth(), enabled = editable)
            Text("Cloudflare Unified Billing 충전 수수료 5%: 계정 적용 여부 미확인, 호출 원가에 합산하지 않아요.", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
            // Iterates the catalog but shows each model's draft from draftPrices, not the saved
            // price; getString throws if an entry lacks "id".
            state.prices?.items("catalog")?.forEach { model ->
                val id = model.getString("id")
                // A null draft makes PriceDescription show its "no applied price" line.
                val current = state.draftPrices.optJSONObject(id)
                CostCard {
                    Text(id)
                    PriceDescription(current)
                    OutlinedButton(onClick = { editing = model }, enabled = editable) { Text("가격 검토") }
                }
            }
            if (state.saved) Text("새 가격 버전을 저장했어요.", color = QuietColors.blue)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = viewModel::resetPrices, enabled = state.changed && editable) { Text("처음값으로") }
                // Opens the save confirmation, which is unavailable while a conflict is flagged.
                Button(onClick = { confirmReset = true }, enabled = state.changed && editable && !state.conflict) { Text("변경 검토") }
            }
        }
    }
    // The editor starts from the draft for that id; on apply, the result is stored under the same
    // id and the editor closes.
    editing?.let { model ->
        PriceEditor(model, state.draftPrices.optJSONObject(model.getString("id")), { editing = null }) { updated -> viewModel.price(model.getString("id"), updated); editing = null }
    }
    if (confirmReset) AlertDialog(
        onDismissRequest = { if (!state.saving) confirmReset = false },
        title = { Text("가격 변경 저장") },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // optInt reads an absent revision as 0, so a first save shows 0 → 1; revision 4
                // shows 4 → 5.
                val currentRevision = state.prices?.optInt("revision")
                val nextRevision = (state.prices?.optInt("revision") ?: 0) + 1
                Text("stable · 가격 버전 $currentRevision → $nextRevision")
                // The stored rate is shown raw beside the edited exchange text.
                val currentRate = state.prices?.opt("usd_krw")
                Text("환율 $currentRate → ${state.exchange}원/달러")
                // Only drafts whose JSON text differs from the saved entry under prices.prices are
                // listed. An id with no saved entry always appears, because its draft text never
                // equals null.
                state.draftPrices.keys().asSequence().filter { id ->
                    state.draftPrices.optJSONObject(id)?.toString() != state.prices?.optJSONObject("prices")?.optJSONObject(id)?.toString()
                }.forEach { id ->
                    Text(id, fontWeight = FontWeight.SemiBold)
                    PriceDescription(state.draftPrices.optJSONObject(id))
                }
                Text("출처·확인일·과금 조건을 확인했어요. 저장 이후 요청에 적용하며 사용자 크레딧·모델·추론 설정은 변경하지 않아요.")
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = viewModel::save, enabled = editable && !state.conflict) { Text("동의하고 저장") } },
        dismissButton = { TextButton(onClick = { confirmReset = false }, enabled = !state.saving) { Text(appText(R.string.common_cancel)) } },
    )
    // Leaving through this dialog resets drafts with resetPrices before calling back, so the
    // unsaved edits are discarded.
    if (discardChanges) AlertDialog(
        onDismissRequest = { discardChanges = false },
        title = { Text("저장하지 않은 가격 변경이 사라져요. 떠날까요?") },
        confirmButton = { TextButton(onClick = { viewModel.resetPrices(); discardChanges = false; back() }) { Text("나가기") } },
        dismissButton = { TextButton(onClick = { discardChanges = false }) { Text("계속 편집") } },
    )
}

@Composable
fun RequestCredits(item: JSONObject) {
    // The three microcredit fields go through creditAmount; an absent or null field shows the
    // unknown placeholder instead.
    fun value(key: String) = if (item.has(key) && !item.isNull(key)) creditAmount(item.optLong(key)) else "미확인"
    Text("차감 ${value("charged_microcredits")} · 환급 ${value("refunded_microcredits")} · 최종 ${value("net_microcredits")} 크레딧", style = MaterialTheme.typography.bodySmall)
    // optString yields an empty string when credit_status is absent, which costStatusLabel renders
    // as the unknown-value text.
    Text("차감 상태: ${costStatusLabel(item.optString("credit_status"))}", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun PriceDescription(item: JSONObject?) {
    val uriHandler = LocalUriHandler.current
    // A null price shows a single "no applied price" line and returns before anything else is
    // drawn.
    if (item == null) { Text("미확인 · 적용 가격 없음", style = MaterialTheme.typography.bodySmall); return }
    if (item.optString("unit") == "audio") {
        // The per-minute price is multiplied by 60 and passed through costNumber for the same
        // formatting; for example 0.006 per minute gives 0.36 per hour.
        // A missing, null or non-numeric per-minute price reads as NaN.
        val perMinute = item.optDouble("audio_usd_per_minute")
        val hourly = if (perMinute.isFinite()) costNumber(JSONObject().put("hour", perMinute * 60), "hour") else "미확인"
        Text("분 $${costNumber(item, "audio_usd_per_minute")} · 시간 $$hourly", style = MaterialTheme.typography.bodySmall)
    } else {
        // Token models show five per-million prices; any absent one reads through costNumber's
        // placeholder.
        Text("100만 토큰 · 입력 $${costNumber(item, "input_usd_per_million")} · 출력 $${costNumber(item, "output_usd_per_million")}", style = MaterialTheme.typography.bodySmall)
        Text("캐시 읽기 $${costNumber(item, "cache_read_usd_per_million")} · 쓰기(5분) $${costNumber(item, "cache_write_usd_per_million")} · 쓰기(1시간) $${costNumber(item, "cache_write_1h_usd_per_million")}", style = MaterialTheme.typography.bodySmall)
    }
    Text("확인일 ${costValue(item, "checked_at")} · ${item.optString("source_url")}", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
    val sourceUrl = item.optString("source_url")
    // Only https URLs get an open button; runCatching ignores any failure to open the link.
    if (sourceUrl.startsWith("https://")) {
        TextButton(onClick = { runCatching { uriHandler.openUri(sourceUrl) } }) { Text("원문 출처 열기") }
    }
    // The long-context line appears only when the price holds a long_context object.
    item.optJSONObject("long_context")?.let { longContext ->
        Text(
            "장문: ${costValue(longContext, "threshold_tokens")} 토큰 초과 · 입력 $${costNumber(longContext, "input_usd_per_million")} · 출력 $${costNumber(longContext, "output_usd_per_million")} · 캐시 읽기 $${costNumber(longContext, "cache_read_usd_per_million")} · 쓰기(5분) $${costNumber(longContext, "cache_write_usd_per_million")} · 쓰기(1시간) $${costNumber(longContext, "cache_write_1h_usd_per_million")}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (item.has("conditions") && !item.isNull("conditions")) {
        // Conditions are shown via toString, so a stored JSONArray appears as its JSON text.
        Text("과금 조건: ${item.opt("conditions").toString()}", color = QuietColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Dialog that edits one model's price starting from its draft, or from reference_price when there
 * is none. On confirm it validates every field and hands a new JSONObject to save; cancel discards
 * all edits.
 */
@Composable
private fun PriceEditor(
    model: JSONObject,
    current: JSONObject?,
    dismiss: () -> Unit,
    save: (JSONObject) -> Unit,
) {
    val reference = model.optJSONObject("reference_price") ?: JSONObject()
    // Keyed on model, so opening another model restarts from its own data; the string copy keeps
    // edits away from the caller's draft.
    var seed by remember(model) { mutableStateOf(JSONObject((current ?: reference).toString())) }
    // The unit comes from seed, falling back to reference; audio prices have the single per-minute
    // field, and all others have the five token fields.
    val isAudio = seed.optString("unit", reference.optString("unit")) == "audio"
    val defs = if (isAudio) listOf("audio_usd_per_minute" to "음성 USD/분")
    else listOf(
        "input_usd_per_million" to "입력 USD/100만 토큰",
        "cache_read_usd_per_million" to "캐시 읽기 USD/100만 토큰",
        "cache_write_usd_per_million" to "캐시 쓰기(5분) USD/100만 토큰",
        "cache_write_1h_usd_per_million" to "캐시 쓰기(1시간) USD/100만 토큰",
        "output_usd_per_million" to "출력 USD/100만 토큰",
    )
    // Every field state is remembered against seed, so replacing seed through the import button
    // re-fills all inputs and drops typed text. JSON null shows as an empty field.
    val fields = remember(seed) {
        mutableStateOf(defs.associate { (key, _) ->
            key to seed.opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
        })
    }
    val source = remember(seed) { mutableStateOf(seed.optString("source_url", "")) }
    val checked = remember(seed) { mutableStateOf(seed.optString("checked_at", "")) }
    val conditions = remember(seed) {
        val value = seed.opt("conditions")
        // A conditions array becomes one line per item for editing; a scalar uses toString, and
        // null or an absent value gives an empty box.
        mutableStateOf(when (value) { is JSONArray -> value.strings().joinToString("\n"); null, JSONObject.NULL -> ""; else -> value.toString() })
    }
    // A blank threshold means no long-context pricing; the long-context fields reuse the same keys
    // as defs.
    val threshold = remember(seed) { mutableStateOf(seed.optJSONObject("long_context")?.opt("threshold_tokens")?.toString().orEmpty()) }
    val longFields = remember(seed) { mutableStateOf(defs.associate { (key, _) -> key to seed.optJSONObject("long_context")?.opt(key)?.toString().orEmpty() }) }
    // The error is not keyed on seed, so an old message stays visible after an import until the
    // next apply.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text("${model.optString("name")} 가격 검토") },
        text = { Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Merges the reference price into seed with importReferencePrice, which resets every
            // input to the merged values.
            TextButton(onClick = { seed = importReferencePrice(seed, reference) }) { Text("공식 참고값 계산값 직접 적용") }
            defs.forEach { (key, label) ->
                OutlinedTextField(fields.value[key].orEmpty(), { fields.value = fields.value + (key to it) }, label = { Text(label) }, singleLine = true)
            }
            OutlinedTextField(source.value, { source.value = it }, label = { Text("출처 URL") })
            OutlinedTextField(checked.value, { checked.value = it }, label = { Text("확인일 YYYY-MM-DD") }, singleLine = true)
            OutlinedTextField(conditions.value, { conditions.value = it }, label = { Text("과금 조건(줄바꿈 구분)") })
            if (!isAudio) {
                Text("장문 과금 (적용 시 입력)", style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(threshold.value, { threshold.value = it }, label = { Text("초과 기준 토큰") }, singleLine = true)
                // Long-context price inputs appear only once a threshold is typed.
                if (threshold.value.isNotBlank()) defs.forEach { (key, label) ->
                    OutlinedTextField(longFields.value[key].orEmpty(), { longFields.value = longFields.value + (key to it) }, label = { Text(label) }, singleLine = true)
                }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } },
        confirmButton = {
            TextButton({
                // Any exception here, whether from require, from a number parse or thrown
                // explicitly, becomes the dialog's error text, and save is not called.
                try {
                    // Building from seed carries over keys the dialog does not edit, such as unit.
                    val updated = JSONObject(seed.toString())
                    defs.forEach { (key, label) ->
                        val value = fields.value[key]?.toDoubleOrNull() ?: throw IllegalArgumentException("$label 값이 필요해요.")
                        require(value >= 0 && value.isFinite()) { "$label 값은 0 이상의 숫자여야 해요." }
                        updated.put(key, value)
                    }
                    // Checks only the shape of the date, not whether it is a real calendar day;
                    // the check runs on the untrimmed text, which is trimmed only when stored.
                    require(Regex("""^\d{4}-\d{2}-\d{2}$""").containsMatchIn(checked.value)) { "확인일은 YYYY-MM-DD 형식이어야 해요." }
                    // Each non-blank trimmed line becomes one array item, so at least one line of
                    // text is required.
                    val conditionItems = conditions.value.lines().map(String::trim).filter(String::isNotEmpty)
                    require(source.value.startsWith("https://") && conditionItems.isNotEmpty()) { "출처 URL과 과금 조건이 필요해요." }
                    updated.put("source_url", source.value.trim()).put("checked_at", checked.value.trim()).put("conditions", JSONArray(conditionItems))
                    if (!isAudio && threshold.value.isNotBlank()) {
                        // A non-integer threshold makes toInt throw, and the catch shows that
                        // exception's message.
                        val long = JSONObject().put("threshold_tokens", threshold.value.toInt())
                        // Like the base prices, long-context prices must be non-negative and
                        // finite.
                        defs.forEach { (key, label) ->
                            val value = longFields.value[key]?.toDouble() ?: throw IllegalArgumentException("장문 단가가 필요해요.")
                            require(value >= 0 && value.isFinite()) { "장문 $label 값은 0 이상의 숫자여야 해요." }
                            long.put(key, value)
                        }
                        updated.put("long_context", long)
                    } else updated.remove("long_context")
                    // Runs only after every check passes; closing the dialog is left to the
                    // caller's save lambda.
                    save(updated)
                } catch (failure: Exception) { error = failure.message ?: "가격 형식을 확인해 주세요." }
            }) { Text("가격 적용") }
        },
        dismissButton = { TextButton(dismiss) { Text(appText(R.string.common_cancel)) } },
    )
}
