/*
 * Runs one voice or typed command from start to result against the text field being edited, and
 * publishes progress and results as a CommandUi state flow. start snapshots the editor and the
 * account identity and opens a Session. It then either waits for a recording result delivered
 * through receive, which connect feeds, or sends the typed instruction directly; both paths end in
 * accept. While the command is open, a watcher coroutine polls every 80 ms, so any drift in the
 * editor or account blocks apply. apply, copy and runConfirmed act on the stored result, and
 * cancel tears down the jobs, the session and every snapshot.
 */
package org.belvotro.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CommandController internal constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val editor: VoiceEditEditor?,
    private val edits: VoiceEditController?,
    private val owner: RecordingOwner,
    private val execute: (CommandResult) -> String
) {
 private val mutable=MutableStateFlow(CommandUi()); val state:StateFlow<CommandUi> =mutable.asStateFlow()
 private var job:Job?=null
 private var watcher:Job?=null
 private var link:Job?=null
 private var client:ApiClient?=null
 private var id:String?=null
 /**
  * Snapshot taken by start or reviewPending. cancel and a successful apply null it, and
  * unchanged() then returns false, which stops a second apply.
  */
 private var captured:EditEditorState?=null
 private var identity:List<String>?=null
 /**
  * One-shot guard shared by apply and runConfirmed; only start and reviewPending reset it.
  */
 private var applied=false
 /**
  * Sticky: once set, unchanged() stays false until start or reviewPending clears it, even if the
  * editor returns to its captured state.
  */
 private var editorChanged=false

 /**
  * A read that throws is treated as no state, which unchanged() counts as a change.
  */
 private fun current()=runCatching{editor?.read()}.getOrNull()
 private fun unchanged():Boolean{
  val c=captured?:return false
  val s=current()?:return false
  // Compares over the target's absolute range, or over the captured selection when there is no
  // target.
  return !editorChanged&&identity==CommandMemory.identity(context)&&sameEditObservation(s,c,mutable.value.target?.absoluteLo?:c.absoluteStart,mutable.value.target?.absoluteHi?:c.absoluteEnd)
 }

 fun changed(){
  if(captured!=null&&!unchanged()){
   editorChanged=true
   mutable.value=mutable.value.copy(canApply=false,message="입력창·커서·본문이 바뀌어 적용을 중단했습니다. 결과는 복사할 수 있습니다.")
  }
 }

 fun start(reference:String="", instruction:String?=null){
  // Silently ignored while any other session or a command is already running.
  if(Session.activeId!=null||mutable.value.busy||GoogleLoginSession.isActive()||ConversationSession.isActive()||ModelLabAudioSession.isActive()) return
  if(!AppEntry.allowed(AppSettings(context))){mutable.value=CommandUi(open=true,message="앱에서 로그인과 이용 동의를 먼저 완료해 주세요.");return}
  // The microphone is needed only for spoken commands; a typed instruction skips this check.
  if(instruction==null&&!hasMicrophonePermission(context)){mutable.value=CommandUi(open=true,message="앱에서 마이크 권한을 허용해 주세요.");return}
  // Clears any earlier command before the new snapshot is taken, because cancel nulls captured and
  // identity.
  cancel()
  captured=current(); identity=CommandMemory.identity(context); applied=false; editorChanged=false
  val targetValue=VoiceEditTarget.capture(captured,true)
  mutable.value=CommandUi(open=true,busy=true,target=targetValue,message="명령 준비 중")
  val sessionId=Session.begin(AppSettings(context),false,owner); id=sessionId
  Session.command(targetValue?.text.orEmpty(),reference,scope = targetValue?.scope?:"none")
  // Watches the editor while the command runs; stops when the account or entry permission changes.
  watcher=scope.launch{
   while(isActive){
    // Cancels only the watcher's own coroutine and drops the stored command memory.
    if(identity!=CommandMemory.identity(context)||!AppEntry.allowed(AppSettings(context))){this.cancel();CommandMemory.clear();break}
    if(captured!=null)changed()
    delay(80)
   }
  }
  job=scope.launch{
   try{
    val settings=AppSettings(context)
    val activeClient=ApiClient(settings,requireNotNull(Session.options)).also{client=it}
    // Also aborts if another session replaced this one while availability was being checked.
    if(!activeClient.commandsAvailable().optBoolean("available")||Session.activeId!=sessionId) throw ApiFailure("command_unavailable")
    // Spoken path: the job ends here, and the result arrives later through receive with the same
    // requestId.
    if(instruction==null){mutable.value=mutable.value.copy(busy=false,message="명령을 말씀한 뒤 정지를 눌러 주세요");context.startForegroundService(Intent(context,RecordingService::class.java).putExtra("requestId",sessionId));return@launch}
    Session.update(Session.state.value.copy(stage=Stage.PROCESSING))
    // Any failure other than cancellation is shown only while id still equals this sessionId, so a
    // superseded run stays silent.
    val result=activeClient.command(sessionId,instruction=instruction)
    accept(result)
   }catch(e:CancellationException){throw e}catch(e:Exception){if(id==sessionId){this@CommandController.cancel();mutable.value=CommandUi(open=true,message=friendlyError(e))}}
  }
 }

 fun receive(voice:VoiceState){
  val expectedId=id?:return
  // A result counts only if both the request id and the still-active session match.
  if(voice.commandResult?.requestId==expectedId&&Session.activeId==expectedId){accept(requireNotNull(voice.commandResult)); return}
  // The session ended without a result, so the voice message is shown and the pending id is
  // dropped.
  if(Session.activeId!=expectedId&&mutable.value.result==null){id=null;mutable.value=mutable.value.copy(busy=false,message=voice.message)}
 }

 private fun accept(result:CommandResult){
  // Late results, or results after an account switch, are discarded.
  if(result.requestId!=id||identity!=CommandMemory.identity(context)) return
  val targetValue=mutable.value.target
  if(result.kind=="edit"&&(result.data.optBoolean("blocked")||result.edits().isEmpty())){
   id=null;Session.finish("변경안 없음")
   mutable.value=mutable.value.copy(busy=false,result=null,message=result.data.optString("message","적용할 변경안이 없습니다."),canApply=false)
   return
  }
  // Edits must fit the captured target text; otherwise nothing is stored.
  if(result.kind=="edit"&&(targetValue==null||targetValue.text.isEmpty()||(result.edits().isNotEmpty()&&!validateVoiceEdits(targetValue.text,result.edits())))){
   mutable.value=mutable.value.copy(busy=false,result=null,message="수정할 입력창을 확인할 수 없습니다.");id=null;Session.finish("명령 완료")
   return
  }
  // canApply is computed from the live editor, so a result that arrives after the field changed
  // can still be copied but not applied.
  id=null;mutable.value=mutable.value.copy(busy=false,result=result,message=if(result.kind in listOf("edit","draft")&&captured!=null&&!unchanged())"입력창·커서·본문이 바뀌어 적용을 중단했습니다. 결과는 복사할 수 있습니다." else "결과를 확인해 주세요",canApply=unchanged())
  Session.finish("명령 결과 확인")
  // restore and undo act at once through the edit controller, and screen shows the string that
  // execute returns.
  when(result.kind){"restore"->{edits?.restoreOriginal();mutable.value=mutable.value.copy(message="같은 입력창의 최초 원문으로 복원");return};"undo"->{edits?.undo();mutable.value=mutable.value.copy(message="같은 입력창의 이전 수정으로 되돌리기");return};"screen"->mutable.value=mutable.value.copy(message=execute(result))}
 }

 fun choose(group:Int,start:Int){
  val current=mutable.value; val result=current.result?:return
  if(current.busy||result.kind!="edit") return
  val edits=result.edits(); if(edits.isEmpty()) return
  // Only a start that belongs to an existing edit in that group can be toggled.
  edits.firstOrNull{it.choiceGroup==group&&it.start==start}?:return
  val previous=(current.chosen[group]?:emptySet())
  // Toggles membership: with chosen {1:{5}}, choose(1,5) gives {1:{}} and choose(1,9) gives
  // {1:{5,9}}.
  mutable.value=current.copy(chosen=current.chosen+(group to if(start in previous)previous-start else previous+start))
 }

 fun selected():List<VoiceEditSpan>?{
  val result=mutable.value.result?:return null
  val edits=result.edits()
  if(result.data.optBoolean("blocked")||edits.isEmpty()) return null
  // Every choice group needs at least one chosen start, or nothing is selected.
  edits.mapNotNull{it.choiceGroup}.forEach{if(mutable.value.chosen[it].isNullOrEmpty())return null}
  // Keeps the ungrouped spans plus the chosen ones: with group 1 chosen {5}, a span at start 9 in
  // group 1 is dropped.
  return edits.filter{it.choiceGroup==null||it.start in (mutable.value.chosen[it.choiceGroup]?:emptySet())}
 }

 fun reviewPending(){
  // Only a draft is reviewed, and only when no session is running.
  val pending=CommandMemory.current(context)?:return
  if(pending.kind!="draft"||Session.activeId!=null) return
  cancel();captured=current();identity=CommandMemory.identity(context);editorChanged=false;applied=false
  mutable.value=CommandUi(open=true,result=pending,message="이 입력창에 삽입할 초안을 확인해 주세요",canApply=unchanged())
  // Unlike the watcher in start, this one checks only the account identity.
  watcher=scope.launch{while(isActive){if(identity!=CommandMemory.identity(context)){this.cancel();break};changed();delay(80)}}
 }

 fun apply(){
  // On refusal it re-runs changed() so the message explains why.
  if(applied||!unchanged()||!AppEntry.allowed(AppSettings(context)))return changed()
  val current=mutable.value;val result=current.result?:return;val originalState=captured?:return
  val target:VoiceEditTarget
  val spans:List<VoiceEditSpan>
  // A draft becomes one span that replaces the whole caret target text; it must be non-blank and
  // at most 8000 characters.
  when(result.kind){
   "edit"->{target=current.target?:return;spans=selected()?:return}
   "draft"->{if(result.text.isBlank()||result.text.length>8000)return;target=VoiceEditTarget.caret(originalState)?:return;spans=listOf(VoiceEditSpan(0,target.text.length,target.text,result.text))}
   else->return
  }
  // Choice groups are removed because the choices are already resolved.
  val accepted=spans.map{it.copy(choiceGroup=null)}
  val validated=VoiceEditResult(result.requestId,result.instruction,accepted,true,false)
  // offer must succeed before edits.apply runs; on failure the result can still be copied.
  if(edits==null||!edits.offer(target,validated)){mutable.value=current.copy(message="입력창이 바뀌어 적용을 중단했습니다. 결과를 복사해 주세요.",canApply=false);return}
  // Clearing captured and stopping the watcher keeps later changes from overwriting the closed UI.
  applied=true;watcher?.cancel();captured=null
  mutable.value=current.copy(open=false,message="적용 상태를 확인해 주세요",canApply=false); if(result.kind=="draft")CommandMemory.clear()
  edits.apply()
 }

 fun copy(){val current=mutable.value;val result=current.result?:return
  // For edits, the text copied is the target text with the selected spans applied; nothing is
  // copied until every group has a choice.
  val text=if(result.kind=="edit"){val validated=selected()?:return;editedText(current.target?.text.orEmpty(),validated)} else result.text
  if(!text.isNullOrEmpty()&&identity==CommandMemory.identity(context)){context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Belvotro",text));mutable.value=current.copy(message="복사했습니다. 전송은 원래 앱에서 직접 해 주세요.")}}
 /**
  * note, calendar and draft results go to CommandMemory.open, and other kinds run through execute.
  */
 fun runConfirmed(){val current=mutable.value;val result=current.result?:return;if(applied||identity!=CommandMemory.identity(context)||!AppEntry.allowed(AppSettings(context)))return;applied=true;if(result.kind in listOf("note","calendar","draft")){CommandMemory.open(context,result);return};mutable.value=current.copy(message=execute(result))}
 /**
  * Feeds the shared voice state into receive while the screen showing this controller is started;
  * a second connect replaces the earlier link.
  */
 fun connect(){link?.cancel();link=scope.launch{Session.state.collect{receive(it)}}}
 fun disconnect(){link?.cancel();link=null}
 /**
  * Does nothing when no request is pending.
  */
 fun stop(){id?.let{context.startService(Intent(context,RecordingService::class.java).setAction("STOP").putExtra("requestId",it))}}

 fun cancel(stopShortcut:Boolean=true){
  // Clears id before the session check so that later results for the old request are ignored.
  if(stopShortcut)mutable.value.result?.requestId?.let(CommandActions::stop); watcher?.cancel();watcher=null;job?.cancel();job=null;val old=id;id=null
  // Tears down the server call, the session and the recording only if this controller still owns
  // the active session; a failed service start is ignored.
  if(old!=null&&Session.activeId==old){client?.cancelDictation(old);client?.cancel();Session.cancel();runCatching{context.startService(Intent(context,RecordingService::class.java).setAction("CANCEL").putExtra("requestId",old))}}
  client=null;captured=null;identity=null;mutable.value=CommandUi()
 }
}
