/*
 * Runs an AI writing session on the text field behind editor and publishes each step through
 * state. start pins a target range with capture and checks that the service is available. It then
 * either records speech through record, with the result arriving in receive, or waits for typed
 * input in submitText; accept merges each result into the UI. apply and undo rewrite the field
 * through mutate, which selects, replaces and then polls await until the editor shows the change.
 * close and invalidate bump generation so that late coroutine results are dropped, and watch polls
 * every 100 ms to close or invalidate the session when the account, the field or the limits
 * change.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WritingAssistController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val editor: VoiceEditEditor,
    private val owner: RecordingOwner,
) {
    private val mutable = MutableStateFlow(WritingAssistUi())
    val state: StateFlow<WritingAssistUi> = mutable.asStateFlow()
    /**
     * Editor snapshot taken by capture and replaced after each apply or undo; valid() compares the
     * live target range against it.
     */
    private var expected: EditEditorState? = null
    private var undoBefore: EditEditorState? = null
    /**
     * Snapshot taken right after the last apply; undo only proceeds while the editor still matches
     * it.
     */
    private var undoAfter: EditEditorState? = null
    /**
     * Identity captured together with the target; if identity() later differs, changed() and watch
     * close the session.
     */
    private var account: List<String>? = null
    /**
     * Zero means the session was never touched, so expired() stays false until start calls
     * touch().
     */
    private var lastActive = 0L
    private var turns = 0
    private var job: Job? = null
    private var watcher: Job? = null
    /**
     * Coroutines copy this value as a token and discard their results when it has moved on; close
     * and invalidate increment it.
     */
    private var generation = 0L
    private var requestId: String? = null
    private var client: ApiClient? = null
    /**
     * Id of the in-flight typed or enhancement request, cancelled on the server by invalidate and
     * close.
     */
    private var pendingTextId: String? = null
    private var result: WritingAssistResult? = null
    /**
     * Absolute document offsets of the text being worked on; targetText holds the characters
     * between them.
     */
    private var targetLo = 0
    private var targetHi = 0
    private var targetText = ""
    private var targetScope = "caret"
    /**
     * True when the first result was a create; apply then inserts at the caret instead of
     * replacing the target range.
     */
    private var insertMode = false
    private var originalInstruction = ""
    /**
     * Transcripts of follow-up instructions, resent with every request; submitText invalidates
     * once more than 10 are stored.
     */
    private val requirements = ArrayList<String>()
    /**
     * accept rejects any result whose operationVersion differs, so each bump makes answers to
     * older requests ineffective.
     */
    private var version = 0
    /**
     * Set while apply or undo edit the field, so changed() ignores the edit notifications they
     * cause.
     */
    private var writing = false
    private var candidateApplied = false
    /**
     * State for reversing the last apply: where it started, the text it replaced, the text it
     * inserted, and the prior insert mode and scope.
     */
    private var undoStart = 0
    private var undoOriginal = ""
    private var undoInserted = ""
    private var undoInsertMode = false
    private var undoScope = "caret"

    /**
     * Lists compare element-wise, so a change to any of the four settings makes the identity
     * unequal.
     */
    private fun identity() = AppSettings(context).let { listOf(it.server,it.token,it.authMode,it.accountId) }
    private fun sameEditor(before: EditEditorState?, now: EditEditorState?) =
        sameEditObservation(now, before, targetLo, targetHi)
    /**
     * Requires an unchanged identity, an editor range still matching expected, and AppEntry
     * permission.
     */
    private fun valid() = account == identity() && sameEditor(expected, editor.readRange(targetLo,targetHi)) && AppEntry.allowed(AppSettings(context))
    /**
     * Expires after more than 900,000 ms (15 minutes) without touch(), or once accept has counted
     * 10 turns.
     */
    private fun expired() = lastActive > 0 && (SystemClock.elapsedRealtime()-lastActive>900_000L || turns>=10)
    private fun touch(){ lastActive = SystemClock.elapsedRealtime() }
    /**
     * Marks an open session stale rather than closing it, so the candidate can still be copied;
     * pending server work is cancelled.
     */
    private fun invalidate(){
        if(!mutable.value.open) return
        generation++
        undoBefore=null; undoAfter=null
        mutable.value=mutable.value.copy(busy=false,message="입력창이나 글이 바뀌었습니다. 결과를 복사하거나 새 요청을 시작해 주세요.",stale=true,canUndo=false)
        requestId?.let{client?.cancelDictation(it)}
        pendingTextId?.let{client?.cancelDictation(it)}
        // The shared Session is cancelled only while it is still running this controller's
        // request.
        if(requestId != null && Session.activeId==requestId){
            val cancelled = requestId; Session.cancel()
            runCatching{context.startService(Intent(context,RecordingService::class.java).setAction("CANCEL").putExtra("requestId",cancelled))}
        }
        requestId=null; job?.cancel(); pendingTextId=null
    }
    /**
     * An identity change closes the session outright; any other mismatch only marks it stale, and
     * only once.
     */
    fun changed(){ if(!mutable.value.open || writing) return; if(account != identity()) close() else if(!mutable.value.stale && !valid()) invalidate() }

    private fun capture(purpose:String): Boolean {
        val selection=editor.read() ?: return run{mutable.value=WritingAssistUi(open=true,message="입력창을 선택해 주세요."); false}
        // create always works at the caret. Other purposes capture the selection, and auto falls
        // back to the caret when capture fails on a collapsed selection.
        val target = if (purpose == "create") VoiceEditTarget.caret(selection)
            else VoiceEditTarget.capture(selection, true) ?: if (purpose == "auto" && selection.start == selection.end) VoiceEditTarget.caret(selection) else null
        if(target==null) return run{mutable.value=WritingAssistUi(open=true,message="문단 경계를 확인할 수 없거나 범위가 너무 깁니다. 수정할 부분을 선택해 주세요."); false}
        if(purpose=="revise"&&target.text.isEmpty()) return run{mutable.value=WritingAssistUi(open=true,message="교체·삭제할 글이 없습니다. 새 글 작성을 사용해 주세요."); false}
        // Storing the snapshot and identity here is what all later valid() checks compare against.
        expected=selection; account=identity(); targetLo=target.absoluteLo; targetHi=target.absoluteHi; targetText=target.text; targetScope=target.scope; return true
    }
    fun start(purpose:String="auto", microphone:Boolean=true){
        // Silently ignored for an unknown purpose, while any recording session is active, or when
        // AppEntry disallows use.
        if(purpose !in setOf("auto","create","revise")||Session.activeId!=null||!AppEntry.allowed(AppSettings(context))) return
        if(microphone && !hasMicrophonePermission(context)){mutable.value=WritingAssistUi(open=true,message="마이크 권한을 허용해 주세요.");return}
        // close() resets all state and bumps generation before the new token is taken, so work
        // from a previous session cannot land here; version restarts at 1.
        close(); if(!capture(purpose)) return; val token=++generation; result=null; insertMode=false; requirements.clear(); originalInstruction=""; version=1; turns=0; touch(); mutable.value=WritingAssistUi(open=true,busy=true,message="글쓰기 준비 중",source=targetText,kind=purpose,targetScope=targetScope); watch()
        scope.launch{
            val available=runCatching{ApiClient(AppSettings(context)).writingAvailable()}.getOrDefault(false)
            // A closed or restarted session drops the result; invalidate runs only when the editor
            // or identity actually changed.
            if(token != generation || !valid()){ if(!valid()) invalidate(); return@launch }
            if(!available){mutable.value=mutable.value.copy(busy=false,message="AI 글쓰기를 사용할 수 없습니다.");return@launch}
            if(microphone) record(purpose) else mutable.value=mutable.value.copy(busy=false,awaitingText=true,message="요청을 입력해 주세요")
        }
    }
    /**
     * Polls every 100 ms while open: an identity change closes the session, while expiry or an
     * invalid editor (outside a write, not yet stale) invalidates it.
     */
    private fun watch(){ watcher?.cancel(); watcher=scope.launch{while(isActive&&mutable.value.open){if(account!=identity()){close();break}; if(expired()||!writing&&!mutable.value.stale&&!valid()){invalidate();break}; delay(100)}} }
    private fun record(purpose:String){
        if(!valid()||Session.activeId!=null){invalidate();return}
        // The request id from Session.begin is kept so receive can match the result and close can
        // cancel the recording.
        val s=AppSettings(context); val rid=Session.begin(s,false,owner); requestId=rid
        Session.writingAssist(targetText,purpose,result?.candidate.orEmpty(),requirements.toList(),version,targetScope); client=ApiClient(s,requireNotNull(Session.options))
        mutable.value=mutable.value.copy(busy=true,awaitingText=false,message="말씀해 주세요")
        // If the service cannot start, the session begun above is cancelled and the request id
        // cleared.
        try{context.startForegroundService(Intent(context,RecordingService::class.java).putExtra("requestId",rid))}
        catch(_:Exception){Session.cancel();requestId=null;mutable.value=mutable.value.copy(busy=false,message="녹음을 시작하지 못했습니다.")}
    }
    fun receive(voice:VoiceState){
        val rid=requestId?:return
        // A result is accepted only when it carries this request id and the session is still on
        // it; the session is finished first.
        if(voice.writingResult?.requestId==rid&&Session.activeId==rid){requestId=null;Session.finish("글쓰기 결과를 확인해 주세요");accept(voice.writingResult);return}
        // The session ended without a result (idle or error), so its message is shown and the
        // request is dropped.
        if(Session.activeId!=rid&&voice.stage in setOf(Stage.IDLE,Stage.ERROR)){requestId=null;mutable.value=mutable.value.copy(busy=false,message=voice.message)}
    }

    private fun accept(value: WritingAssistResult, enhancement: Boolean = false) {
        if(!valid()||value.operationVersion!=version){invalidate();return}
        pendingTextId=null
        // The first result fixes originalInstruction and insertMode; later follow-ups add their
        // transcript, except in enhancement reruns, which reuse one already stored.
        if(result?.candidate==null){originalInstruction=value.transcript; insertMode=value.kind=="create"} else if(value.kind=="followup"&&!enhancement) requirements+=value.transcript
        // An empty candidate is kept only when its edits validate against targetText and applying
        // them yields an empty string.
        if(value.candidate==""&&(!validateVoiceEdits(targetText,value.edits)||editedText(targetText,value.edits)!="")){invalidate();return}
        // A different candidate clears candidateApplied so it can be applied again.
        result=value; turns++; touch(); val candidate=value.candidate; if(candidate!=mutable.value.candidate) candidateApplied=false
        mutable.value=mutable.value.copy(busy=false,awaitingText=value.kind=="clarify",
            message=value.question ?: when(candidate){null->"글쓰기를 이어갈 수 없습니다."; else->"원문과 결과를 확인해 주세요"},candidate=candidate,kind=value.kind,
            quoteCredits=null,enhanced=false,applied=candidateApplied)
    }
    fun submitText(text:String){
        if(!mutable.value.open||mutable.value.busy||mutable.value.stale||text.isBlank()||text.length>8000||!valid()||expired()) return
        // When a candidate exists, typed text revises it as a followup and sends the candidate as
        // previous.
        val baseRevision = result != null && mutable.value.candidate != null
        val clarificationAnswer = result?.kind == "clarify" && !baseRevision
        // A clarification answer is appended to the original instruction after a labelled new
        // line, and the combined length must stay within 8000.
        val instruction = if (clarificationAnswer) "$originalInstruction\n추가 설명: $text" else text
        if (instruction.length > 8000) return
        if (!baseRevision) originalInstruction = instruction
        if(requirements.size>10){invalidate();return}
        val operation=if(baseRevision)"followup"else if(clarificationAnswer)"auto"else mutable.value.kind
        // The token is read without incrementing, so only close or invalidate can void this
        // request.
        version++;val id=UUID.randomUUID().toString();val token=generation;val s=AppSettings(context)
        val api=ApiClient(s,RecordingOptions.from(s).copy(autoInsert=false,recordHistory=false,textOnly=true,targetScope=targetScope));client=api;pendingTextId=id
        mutable.value=mutable.value.copy(busy=true,awaitingText=false,message="글 작성 중")
        job=scope.launch{
            try{
                val response=api.writingAssist(id,operation,targetText,version,instruction,previous=if(baseRevision)mutable.value.candidate.orEmpty()else"",requirements=requirements.toList())
                if(token==generation)accept(response)
            }catch(failure:Exception){
                // On failure the server request is cancelled and the previous candidate stays
                // visible.
                if(token==generation){api.cancelDictation(id);pendingTextId=null;mutable.value=mutable.value.copy(busy=false,message=friendlyError(failure))}
            }
        }
    }
    /**
     * version is bumped before recording so that any answer still pending from an earlier request
     * is rejected by accept.
     */
    fun followupVoice(){if(mutable.value.open&&!mutable.value.busy&&mutable.value.candidate!=null&&!mutable.value.stale&&!expired()&&hasMicrophonePermission(context)){version++;record("followup")}}
    fun promptFollowup(){if(mutable.value.open&&!mutable.value.busy&&mutable.value.candidate!=null&&!mutable.value.stale&&!expired())mutable.value=mutable.value.copy(awaitingText=true,message="이어서 수정할 내용을 입력해 주세요")}
    fun enhance(){
        val current=result?:return;val candidate=mutable.value.candidate?:return
        if(mutable.value.busy||mutable.value.stale||mutable.value.enhanced||!valid()||expired())return
        // A followup is quoted as revise; only create, revise and dictation are eligible for
        // enhancement.
        val operation=if(current.kind=="followup")"revise"else current.kind;if(operation!in setOf("create","revise","dictation"))return
        // From here on, the local context shadows the Context property and holds AppSettings,
        // which is built from that property.
        val token=generation;val id=UUID.randomUUID().toString();val context=AppSettings(context)
        val api=ApiClient(context,RecordingOptions.from(context).copy(autoInsert=false,recordHistory=false,textOnly=true,targetScope=targetScope));client=api;pendingTextId=id
        mutable.value=mutable.value.copy(busy=true,message="추가 처리 크레딧을 확인 중")
        job=scope.launch{
            try{
                val quote=api.writingQuote(operation,targetText,originalInstruction)
                if(token!=generation||!valid()){invalidate();return@launch}
                // A quote without an available field counts as available.
                if(!quote.optBoolean("available",true))throw ApiFailure("writing_budget_exhausted")
                mutable.value=mutable.value.copy(message="더 정교하게 처리 중",quoteCredits=quote.takeIf{!it.isNull("estimated_credits")}?.optInt("estimated_credits"))
                // Bumping version here rejects any older answer, including the one the user is
                // viewing if it is late.
                version++;val instruction=if(current.kind=="followup")current.transcript else originalInstruction
                val full=api.writingAssist(id,if(current.kind=="followup")"followup"else operation,targetText,version,instruction,previous=candidate,requirements=requirements.toList(),enhanced=true)
                // accept resets enhanced to false, so the flag is set afterwards; passing true
                // keeps the transcript out of requirements.
                if(token==generation){accept(full,true);mutable.value=mutable.value.copy(enhanced=true)}
            }catch(failure:Exception){if(token==generation){api.cancelDictation(id);pendingTextId=null;mutable.value=mutable.value.copy(busy=false,message="${friendlyError(failure)} · 이전 결과를 유지했습니다.")}}
        }
    }
    /**
     * lo and hi are absolute offsets; subtracting before.offset indexes the snapshot text, e.g.
     * offset 100 and lo 130 give index 30.
     */
    private suspend fun mutate(before:EditEditorState,lo:Int,hi:Int,original:String,replacement:String):EditEditorState?{
        if(!valid()||before.slice(lo,hi)!=original)return null
        val absoluteLo=lo-before.offset;val absoluteHi=hi-before.offset
        if(!boundary(before.text,absoluteLo)||!boundary(before.text,absoluteHi))return null
        val selected=before.copy(start=absoluteLo,end=absoluteHi)
        // Selecting first and waiting until the editor reports that selection keeps replace from
        // landing on a different range.
        if(!editor.select(lo,hi))return null
        if(!await(selected,before,lo,hi)||account!=identity()||!AppEntry.allowed(AppSettings(context)))return null
        val candidate=before.text.take(absoluteLo)+replacement+before.text.drop(absoluteHi)
        val finalSelection=absoluteLo+replacement.length
        // documentEnd shifts by the length difference: replacing 5 characters with 8 moves it by
        // +3.
        val changedEnd=before.documentEnd?.let{it+(replacement.length-original.length)}
        val changed=before.copy(text=candidate,start=finalSelection,end=finalSelection,documentEnd=changedEnd)
        if(!editor.replace(replacement))return null
        // Success requires the editor to show the new text across lo to lo plus the replacement
        // length.
        return if(await(changed,selected,lo,lo+replacement.length))changed else null
    }
    /**
     * Polls up to 12 times, 30 ms apart, and fails early if the identity changed or the editor
     * matches neither the wanted nor the original state.
     */
    private suspend fun await(wanted:EditEditorState,original:EditEditorState,lo:Int,hi:Int):Boolean{
        repeat(12){
            if(account!=identity()||!AppEntry.allowed(AppSettings(context)))return false
            val now=editor.readRange(lo,hi)
            if(sameEditObservation(now,wanted,lo,hi))return true
            if(!sameEditObservation(now,original,original.absoluteStart,original.absoluteEnd))return false
            delay(30)
        }
        return false
    }
    fun apply(){
        val candidate=mutable.value.candidate?:return
        if(mutable.value.busy||mutable.value.stale||candidateApplied||!valid()||
            candidate.length>8000||result?.kind=="clarify"||!insertMode&&candidate==targetText){if(!valid())invalidate();return}
        // Insert mode writes an empty range at the snapshot's caret; otherwise the captured target
        // range is replaced.
        val before=expected?:return;val insert=insertMode;val lo=if(insert)before.absoluteStart else targetLo;val hi=if(insert)lo else targetHi
        // writing and ActionHandLock stay set until the finally block below clears them, even when
        // the coroutine is cancelled.
        val original=before.slice(lo,hi)?:return;writing=true;ActionHandLock.update(this,true);mutable.value=mutable.value.copy(busy=true)
        job=scope.launch{
            try{
                val after=mutate(before,lo,hi,original,candidate)
                if(after==null){invalidate();return@launch}
                // After applying, the inserted text becomes the new target with selection scope,
                // so follow-ups and undo act on it.
                undoBefore=before;undoAfter=after;expected=after;candidateApplied=true
                undoInsertMode=insert;undoScope=targetScope;targetScope="selection"
                undoStart=lo;undoOriginal=original;undoInserted=candidate
                targetLo=lo;targetHi=lo+candidate.length;targetText=candidate;insertMode=false
                mutable.value=mutable.value.copy(busy=false,message="적용했습니다. 보내기 전에 확인해 주세요.",
                    source=targetText,canUndo=true,applied=true,targetScope=targetScope);touch()
            }finally{writing=false;ActionHandLock.update(this@WritingAssistController,false)}
        }
    }
    fun undo(){
        val before=undoAfter?:return
        // Undo proceeds only while the field still matches the post-apply snapshot in the current
        // target range.
        if(!mutable.value.canUndo||mutable.value.busy||!valid()||!sameEditor(before,editor.readRange(targetLo,targetHi))){if(!valid())invalidate();return}
        writing=true;ActionHandLock.update(this,true);mutable.value=mutable.value.copy(busy=true)
        job=scope.launch{
            try{
                // Reverses the apply by swapping the inserted text back for the original at the
                // same start offset.
                val repaired=mutate(before,undoStart,undoStart+undoInserted.length,undoInserted,undoOriginal)
                if(repaired==null){invalidate();return@launch}
                undoBefore=null;undoAfter=null;candidateApplied=false;expected=repaired
                targetLo=undoStart;targetHi=undoStart+undoOriginal.length;targetText=undoOriginal
                insertMode=undoInsertMode;targetScope=undoScope
                mutable.value=mutable.value.copy(busy=false,source=targetText,canUndo=false,message="되돌렸습니다.",applied=false,targetScope=targetScope)
            }finally{writing=false;ActionHandLock.update(this@WritingAssistController,false)}
        }
    }
    fun copy(){
        val value=mutable.value.candidate?:return
        // Empty candidates and clarification questions are not copied.
        if(value.isEmpty()||mutable.value.busy||result?.kind=="clarify")return
        if(account!=identity()||!AppEntry.allowed(AppSettings(context)))return
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("글쓰기 결과",value))
    }
    fun close(){
        // Bumping generation first makes any coroutine still running discard its result; the UI
        // then returns to its default closed state.
        generation++;job?.cancel();watcher?.cancel();writing=false;ActionHandLock.update(this,false)
        requestId?.let{client?.cancelDictation(it)};pendingTextId?.let{client?.cancelDictation(it)}
        if(requestId!=null&&Session.activeId==requestId){val cancelled=requestId;Session.cancel();runCatching{context.startService(Intent(context,RecordingService::class.java).setAction("CANCEL").putExtra("requestId",cancelled))}}
        requestId=null;pendingTextId=null;client=null;expected=null;account=null;result=null;undoBefore=null;undoAfter=null;requirements.clear();candidateApplied=false
        mutable.value=WritingAssistUi()
    }
}
