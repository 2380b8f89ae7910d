/*
 * Keeps WAV recordings and their JSON metadata envelopes in a folder for each owner under the
 * app's no-backup storage, with one pair of files per UUID id. Owner folders are named by the
 * 64-character hex digest from ownerKey. Every public operation except ownerKey runs under one
 * shared lock, so listing, saving, deleting and delivery updates never interleave. save and the
 * delivery-state writers stage bytes in dot-prefixed temporary files and then rename them into
 * place. read counts a recording only when both files exist and pass their size checks, so list
 * and audio skip incomplete pairs.
 */
package org.belvotro.app

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object RecordingLibraryStore {
  const val MAX_RECORDINGS = 100
  const val MAX_AUDIO_BYTES = 100L * 1024L * 1024L
  /**
   * Upper bound on an envelope's size; save keeps its envelope DELIVERY_STATE_BYTES below this,
   * while writeDeliveryState and read check the full cap.
   */
  private const val MAX_METADATA_BYTES = 128 * 1024
  private const val DELIVERY_STATE_BYTES = 256

  private val lock = Any()
  /**
   * Matches exactly the lowercase SHA-256 hex that ownerKey produces, so no other string can
   * become a folder name.
   */
  private val ownerPattern = Regex("[0-9a-f]{64}")

  fun ownerKey(
    serverUrl: String,
    authMode: String,
    accountId: String?,
  ): String? {
    val normalizedServer = serverUrl.trim().trimEnd('/')
    if (normalizedServer.isBlank()) return null
    // Personal mode ignores accountId, account mode needs a non-blank id, and any other mode
    // yields null.
    val stableAccount =
      when (authMode) {
        "personal" -> "personal"
        "account" -> accountId?.takeIf { it.isNotBlank() } ?: return null
        else -> return null
      }
    // Encoding the parts as a JSON array keeps their boundaries distinct, so different splits of
    // the same characters hash differently.
    val material =
      JSONArray().put(normalizedServer).put(authMode).put(stableAccount).toString()
    return MessageDigest.getInstance("SHA-256")
      .digest(material.toByteArray(Charsets.UTF_8))
      .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
  }

  fun list(
    context: Context,
    owner: String,
  ): List<StoredRecording> =
    synchronized(lock) {
      val directory = directory(context, owner)
      // Only .json files drive the listing, so temporary files (extension "tmp") and stray audio
      // are skipped, and pairs that read rejects drop out; newest recordings come first.
      directory.listFiles()
        .orEmpty()
        .asSequence()
        .filter { it.extension == "json" }
        .mapNotNull { read(directory, it.nameWithoutExtension) }
        .sortedByDescending { it.createdAt }
        .toList()
    }

  fun save(
    context: Context,
    owner: String,
    id: String,
    sourceFile: File,
    metadata: JSONObject,
  ): StoredRecording =
    synchronized(lock) {
      requireId(id)
      val directory = directory(context, owner)
      if (!directory.isDirectory && !directory.mkdirs()) {
        throw IOException("recording_library_unavailable")
      }
      val audioFile = File(directory, "$id.wav")
      val metadataFile = File(directory, "$id.json")
      // An existing id is never overwritten, even when only one of its two files is present.
      if (audioFile.exists() || metadataFile.exists()) throw IOException("recording_already_exists")
      val audioBytes = sourceFile.length()
      // A file no larger than a bare WAV header holds no audio.
      if (!sourceFile.isFile || audioBytes <= 44L) throw IOException("recording_audio_missing")
      // Limits count existing .wav files. The byte check subtracts rather than adds to avoid
      // overflow: with 90 MiB stored, a 15 MiB file exceeds the remaining 10 MiB and is refused.
      val existingAudio = directory.listFiles().orEmpty().filter { it.extension == "wav" }
      if (existingAudio.size >= MAX_RECORDINGS) throw IOException("recording_library_full")
      val storedAudioBytes = existingAudio.fold(0L) { total, file -> total + file.length() }
      if (audioBytes > MAX_AUDIO_BYTES - storedAudioBytes) {
        throw IOException("recording_library_full")
      }
      val createdAt = System.currentTimeMillis()
      // Round-tripping through text gives a copy detached from the caller's object.
      val storedMetadata = JSONObject(metadata.toString())
      val metadataText =
        JSONObject()
          .put("id", id)
          .put("created_at", createdAt)
          .put("metadata", storedMetadata)
          .toString()
      // Leave room for the delivery state fields added later.
      if (metadataText.toByteArray(Charsets.UTF_8).size > MAX_METADATA_BYTES - DELIVERY_STATE_BYTES) {
        throw IOException("recording_metadata_too_large")
      }
      // The random suffix keeps concurrent or leftover temporary names from colliding, and the
      // leading dot hides them.
      val temporarySuffix = UUID.randomUUID().toString()
      val temporaryAudio = File(directory, ".$id.$temporarySuffix.wav.tmp")
      val temporaryMetadata = File(directory, ".$id.$temporarySuffix.json.tmp")
      var audioCommitted = false
      try {
        FileInputStream(sourceFile).use { input ->
          FileOutputStream(temporaryAudio).use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var copied = 0L
            // The copy fails if the source grows past its measured length or ends short of it,
            // then syncs before the rename.
            while (true) {
              val read = input.read(buffer)
              if (read < 0) break
              copied += read
              if (copied > audioBytes) throw IOException("recording_source_changed")
              output.write(buffer, 0, read)
            }
            if (copied != audioBytes) throw IOException("recording_source_changed")
            output.fd.sync()
          }
        }
        FileOutputStream(temporaryMetadata).use { output ->
          output.write(metadataText.toByteArray(Charsets.UTF_8))
          output.fd.sync()
        }
        // Audio is committed first. If the metadata rename then fails, the catch block deletes the
        // committed audio so no orphan remains.
        if (!temporaryAudio.renameTo(audioFile)) throw IOException("recording_audio_commit_failed")
        audioCommitted = true
        if (!temporaryMetadata.renameTo(metadataFile)) {
          throw IOException("recording_metadata_commit_failed")
        }
        return StoredRecording(id, createdAt, JSONObject(storedMetadata.toString()), audioBytes, null)
      } catch (error: Exception) {
        if (audioCommitted) audioFile.delete()
        temporaryAudio.delete()
        temporaryMetadata.delete()
        throw error
      } finally {
        // Once a rename succeeds, the temporary file no longer exists, so these deletes only clear
        // failed attempts.
        temporaryAudio.delete()
        temporaryMetadata.delete()
      }
    }

  fun delete(
    context: Context,
    owner: String,
    ids: Set<String>,
  ): Int =
    synchronized(lock) {
      // Every id is validated before anything is removed, so one malformed id deletes nothing.
      ids.forEach(::requireId)
      val directory = directory(context, owner)
      var deleted = 0
      ids.forEach { id ->
        val audioFile = File(directory, "$id.wav")
        val metadataFile = File(directory, "$id.json")
        // An id counts if either file existed. A failed delete throws at once, leaving earlier
        // deletions in place.
        val existed = audioFile.exists() || metadataFile.exists()
        if (audioFile.exists() && !audioFile.delete()) throw IOException("recording_delete_failed")
        if (metadataFile.exists() && !metadataFile.delete()) throw IOException("recording_delete_failed")
        if (existed) deleted += 1
      }
      deleted
    }

  fun markUploadStarted(
    context: Context,
    owner: String,
    id: String,
    feedback: String = "",
  ): Boolean =
    synchronized(lock) {
      requireId(id)
      val directory = directory(context, owner)
      val recording = read(directory, id) ?: return false
      if (feedback.length > 2000) {
        throw IllegalArgumentException("recording_feedback_too_long")
      }
      val metadataFile = File(directory, "$id.json")
      // Starts from the raw envelope so id, created_at, metadata and any earlier fields are kept.
      val next = JSONObject(metadataFile.readText()).put("pending_upload", true)
      // Feedback is stored only on the first start, when the recording is neither pending nor
      // sent; retries keep the original text.
      if (!recording.pendingUpload && recording.sentId == null) {
        next.put("feedback", feedback.trim())
      }
      writeDeliveryState(directory, id, metadataFile, next)
      true
    }

  fun markSent(
    context: Context,
    owner: String,
    id: String,
    serverId: String,
  ): Boolean =
    synchronized(lock) {
      requireId(id)
      // Server ids must be exactly 32 lowercase hex characters.
      if (!Regex("[0-9a-f]{32}").matches(serverId)) {
        throw IllegalArgumentException("invalid_recording_server_id")
      }
      val directory = directory(context, owner)
      val recording = read(directory, id) ?: return false
      val metadataFile = File(directory, "$id.json")
      val next =
        JSONObject(metadataFile.readText())
          .put("sent_id", serverId)
          .put("pending_upload", false)
      writeDeliveryState(directory, id, metadataFile, next)
      true
    }

  private fun writeDeliveryState(
    directory: File,
    id: String,
    metadataFile: File,
    payload: JSONObject,
  ) {
    // The full cap applies here, so delivery fields may use the room save left free.
    val bytes = payload.toString().toByteArray(Charsets.UTF_8)
    if (bytes.size > MAX_METADATA_BYTES) {
      throw IOException("recording_metadata_too_large")
    }
    val temporary = File(directory, ".$id.${UUID.randomUUID()}.json.tmp")
    try {
      FileOutputStream(temporary).use { output ->
        output.write(bytes)
        output.fd.sync()
      }
      if (!temporary.renameTo(metadataFile)) throw IOException("recording_delivery_commit_failed")
    } finally {
      temporary.delete()
    }
  }

  fun audio(
    context: Context,
    owner: String,
    id: String,
  ): File? =
    synchronized(lock) {
      requireId(id)
      val directory = directory(context, owner)
      // A path is returned only when read accepts both files.
      if (read(directory, id) == null) null else File(directory, "$id.wav")
    }

  private fun directory(
    context: Context,
    owner: String,
  ): File {
    if (!ownerPattern.matches(owner)) throw IllegalArgumentException("invalid_recording_owner")
    return File(File(context.noBackupFilesDir, "recording-library"), owner)
  }

  private fun requireId(id: String) {
    // Parsing and re-printing requires the canonical lowercase hyphenated UUID, so the id can
    // never carry path separators into file names.
    val uuid = runCatching { UUID.fromString(id).toString() }.getOrNull()
    require(uuid == id) { "invalid_recording_id" }
  }

  private fun read(
    directory: File,
    id: String,
  ): StoredRecording? =
    runCatching {
      requireId(id)
      val metadataFile = File(directory, "$id.json")
      val audioFile = File(directory, "$id.wav")
      // The 44-byte threshold matches save's header-only check.
      if (
        !metadataFile.isFile ||
          metadataFile.length() > MAX_METADATA_BYTES ||
          !audioFile.isFile ||
          audioFile.length() <= 44L
      ) {
        return@runCatching null
      }
      val envelope = JSONObject(metadataFile.readText())
      // A mismatched id, malformed JSON or a missing created_at makes the entry unreadable,
      // returning null through runCatching.
      if (envelope.getString("id") != id) return@runCatching null
      StoredRecording(
        id = id,
        createdAt = envelope.getLong("created_at"),
        metadata = envelope.getJSONObject("metadata"),
        audioBytes = audioFile.length(),
        sentId = envelope.optString("sent_id").takeIf { it.isNotBlank() },
        pendingUpload = envelope.optBoolean("pending_upload", false),
        feedback = envelope.optString("feedback", ""),
      )
    }.getOrNull()
}
