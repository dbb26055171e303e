/*
 * Keeps an append-only file of JSON lines, each holding one causal learning record as base64
 * canonical bytes plus its record hash, together with an in-memory index from experiment id to
 * hash. The first ingest or health call rebuilds the index by reading the file; the first
 * undecodable, duplicate, oversized or unterminated line causes that line and everything after it
 * to be copied to a sibling quarantine file and cut off. ingest checks the hash, then deduplicates
 * against the index, then appends with forced writes, and updates the index only after the write
 * succeeds. All public state-changing methods are synchronized and share the index and counters. A
 * FaultInjector can throw an IOException at three points in the append.
 */
package org.evrivel.experiment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Durable append-only file ledger of causal learning records, keyed by experiment id.
 */
public final class CausalLearningLedgerStore {
  /**
   * Points inside appendDurably where the fault injector is called: before the file is opened,
   * between the two halves of the write, and after the file force but before the directory force.
   */
  public enum CommitPoint {
    BEFORE_APPEND,
    MID_APPEND,
    AFTER_FORCE
  }

  public enum IngestStatus {
    COMMITTED,
    ALREADY_COMMITTED,
    CONFLICT,
    REJECTED_CORRUPT
  }

  @FunctionalInterface
  public interface FaultInjector {
    /**
     * Default injector that does nothing at any point.
     */
    FaultInjector NONE = point -> {};

    void at(CommitPoint point) throws IOException;
  }

  public record IngestResult(
      IngestStatus status, String experimentId, String recordHash, String detail) {}

  /**
   * The duplicate, conflict and corrupt counters are never reset, so they accumulate across
   * reloads, while ledgerRecords and uniqueExperimentIds are rebuilt from the file.
   */
  public record Health(
      long ledgerRecords,
      long uniqueExperimentIds,
      long duplicatesSuppressed,
      long conflicts,
      long corruptRecords,
      String lastIngestStatus) {}

  private static final int LEDGER_SCHEMA_VERSION = 1;
  /**
   * A line longer than 2 MiB (2,097,152 bytes) without a newline is treated as the start of a
   * corrupt tail.
   */
  private static final int MAX_LINE_BYTES = 2 * 1024 * 1024;

  private final Path path;
  private final FaultInjector faults;
  private final CausalLearningRecordCodec codec = new CausalLearningRecordCodec();
  /**
   * Maps experiment id to committed record hash; it is only trustworthy while loaded is true.
   */
  private final Map<String, String> committed = new HashMap<>();
  private boolean loaded;
  private long records;
  private long duplicates;
  private long conflicts;
  private long corruptRecords;
  private String lastStatus = "NONE";

  public CausalLearningLedgerStore(Path path) {
    this(path, FaultInjector.NONE);
  }

  public CausalLearningLedgerStore(Path path, FaultInjector faults) {
    if (path == null || path.getFileName() == null) {
      throw new IllegalArgumentException("ledger path must name a file");
    }
    this.path = path.toAbsolutePath().normalize();
    this.faults = faults == null ? FaultInjector.NONE : faults;
  }

  public Path path() {
    return path;
  }

  /**
   * A null expectedHash never equals the computed hash, so it yields REJECTED_CORRUPT. An id
   * already present with the same hash gives ALREADY_COMMITTED, and with a different hash gives
   * CONFLICT; neither writes anything.
   */
  public synchronized IngestResult ingest(
      CausalLearningRecord record, String expectedHash, long committedAtEpochMs)
      throws IOException {
    if (record == null) {
      throw new IllegalArgumentException("record is required");
    }
    if (committedAtEpochMs < 0L) {
      throw new IllegalArgumentException("commit time must be non-negative");
    }
    ensureLoaded(committedAtEpochMs);
    String actualHash = codec.recordHash(record);
    String experimentId = record.experimentId().value();
    if (!actualHash.equals(expectedHash)) {
      corruptRecords++;
      lastStatus = IngestStatus.REJECTED_CORRUPT.name();
      return new IngestResult(
          IngestStatus.REJECTED_CORRUPT,
          experimentId,
          actualHash,
          "expected record hash does not match canonical payload");
    }
    String existing = committed.get(experimentId);
    if (existing != null) {
      if (existing.equals(actualHash)) {
        duplicates++;
        lastStatus = IngestStatus.ALREADY_COMMITTED.name();
        return new IngestResult(
            IngestStatus.ALREADY_COMMITTED,
            experimentId,
            actualHash,
            "same experiment and canonical hash already committed");
      }
      conflicts++;
      lastStatus = IngestStatus.CONFLICT.name();
      return new IngestResult(
          IngestStatus.CONFLICT,
          experimentId,
          actualHash,
          "experimentId is already bound to a different canonical hash");
    }
    byte[] line = encodeLine(record, actualHash, committedAtEpochMs);
    try {
      appendDurably(line);
    } catch (IOException uncertainCommit) {
      loaded = false;
      committed.clear();
      records = 0L;
      throw uncertainCommit;
    }
    committed.put(experimentId, actualHash);
    records++;
    lastStatus = IngestStatus.COMMITTED.name();
    return new IngestResult(IngestStatus.COMMITTED, experimentId, actualHash, "committed");
  }

  public synchronized Health health(long recoveryEpochMs) throws IOException {
    // A negative recovery time is clamped to zero because it only feeds the quarantine file name.
    ensureLoaded(Math.max(0L, recoveryEpochMs));
    return new Health(
        records, committed.size(), duplicates, conflicts, corruptRecords, lastStatus);
  }

  private void ensureLoaded(long recoveryEpochMs) throws IOException {
    if (loaded) {
      return;
    }
    // A load that failed part way leaves a partial index, so every load rebuilds it from the file.
    committed.clear();
    records = 0L;
    Path parent = path.getParent();
    if (parent == null) {
      throw new IOException("ledger has no parent directory");
    }
    Files.createDirectories(parent);
    // A missing file is an empty ledger; appendDurably creates it on the first commit.
    if (!Files.exists(path)) {
      loaded = true;
      return;
    }
    // lineStart is the offset of the current line's first byte, and every byte before it belongs
    // to an accepted line.
    long lineStart = 0L;
    long offset = 0L;
    ByteArrayOutputStream line = new ByteArrayOutputStream(1024);
    try (InputStream input = Files.newInputStream(path)) {
      int value;
      while ((value = input.read()) >= 0) {
        offset++;
        if (value == '\n') {
          // Empty lines are skipped. Example: good lines of 100 and 120 bytes followed by a bad
          // one give lineStart 220, so the file is cut to 220 bytes, even if later lines are
          // valid.
          if (line.size() > 0 && !acceptDurableLine(line.toByteArray())) {
            isolateSuffix(lineStart, recoveryEpochMs);
            loaded = true;
            return;
          }
          line.reset();
          lineStart = offset;
          continue;
        }
        // The check comes before the write, so a line may hold exactly MAX_LINE_BYTES bytes; the
        // next non-newline byte trips it.
        if (line.size() >= MAX_LINE_BYTES) {
          isolateSuffix(lineStart, recoveryEpochMs);
          loaded = true;
          return;
        }
        line.write(value);
      }
    }
    // Bytes after the last newline are an append that never finished, since every committed line
    // ends with one.
    if (line.size() > 0) {
      isolateSuffix(lineStart, recoveryEpochMs);
    }
    loaded = true;
  }

  /**
   * A second line for an experiment id already in the file is corrupt even when its hash is equal;
   * putIfAbsent keeps the first binding.
   */
  private boolean acceptDurableLine(byte[] bytes) {
    try {
      DurableLine line = decodeDurableLine(bytes, codec);
      String previous =
          committed.putIfAbsent(line.record().experimentId().value(), line.recordHash());
      if (previous != null) {
        return corrupt();
      }
      records++;
      return true;
    } catch (RuntimeException malformed) {
      return corrupt();
    }
  }

  /** One committed line: its record and the record hash it was stored under. */
  record DurableLine(CausalLearningRecord record, String recordHash) {}

  /**
   * Decodes one committed line; a line that fails any check throws. CandidateKnowledgeStore reads
   * the ledger through this too.
   */
  static DurableLine decodeDurableLine(byte[] bytes, CausalLearningRecordCodec codec) {
    JsonObject line =
        JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    if (requiredInt(line, "schemaVersion") != LEDGER_SCHEMA_VERSION) {
      throw new IllegalArgumentException("unsupported ledger line schema");
    }
    String experimentId = requiredString(line, "experimentId");
    String recordHash = requiredString(line, "recordHash");
    if (!recordHash.matches("sha256:[0-9a-f]{64}")) {
      throw new IllegalArgumentException("malformed recordHash");
    }
    // An invalid base64 string throws IllegalArgumentException, which acceptDurableLine catches
    // like every other RuntimeException.
    byte[] canonical =
        Base64.getDecoder().decode(requiredString(line, "canonicalRecordBase64"));
    CausalLearningRecord record = codec.decode(canonical);
    if (requiredInt(line, "recordSchemaVersion") != record.schemaVersion()) {
      throw new IllegalArgumentException("recordSchemaVersion does not match the record");
    }
    if (!line.has("committedAtEpochMs") || line.get("committedAtEpochMs").getAsLong() < 0L) {
      throw new IllegalArgumentException("missing or negative committedAtEpochMs");
    }
    // Recomputing the hash from the decoded record rejects lines whose stored hash or id does not
    // match their payload.
    if (!experimentId.equals(record.experimentId().value())
        || !recordHash.equals(codec.recordHash(record))) {
      throw new IllegalArgumentException("experimentId or recordHash does not match the record");
    }
    return new DurableLine(record, recordHash);
  }

  /**
   * This only records the status; corruptRecords is counted once per quarantined tail in
   * isolateSuffix.
   */
  private boolean corrupt() {
    lastStatus = IngestStatus.REJECTED_CORRUPT.name();
    return false;
  }

  private byte[] encodeLine(
      CausalLearningRecord record, String recordHash, long epochMs) {
    // Writes the same fields decodeDurableLine checks. The trailing newline marks the line as
    // complete when the file is loaded again.
    JsonObject out = new JsonObject();
    out.addProperty("schemaVersion", LEDGER_SCHEMA_VERSION);
    out.addProperty("experimentId", record.experimentId().value());
    out.addProperty("recordHash", recordHash);
    out.addProperty("recordSchemaVersion", record.schemaVersion());
    out.addProperty("committedAtEpochMs", epochMs);
    out.addProperty(
        "canonicalRecordBase64",
        Base64.getEncoder().encodeToString(codec.encode(record)));
    return (out + "\n").getBytes(StandardCharsets.UTF_8);
  }

  private void appendDurably(byte[] bytes) throws IOException {
    Path parent = path.getParent();
    if (parent == null) {
      throw new IOException("ledger has no parent directory");
    }
    Files.createDirectories(parent);
    faults.at(CommitPoint.BEFORE_APPEND);
    try (FileChannel channel =
        FileChannel.open(
            path, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
      // The write is split so a MID_APPEND fault leaves a real partial line: for example, 301
      // bytes become 150 and then 151.
      int split = Math.max(1, bytes.length / 2);
      writeFully(channel, ByteBuffer.wrap(bytes, 0, split));
      faults.at(CommitPoint.MID_APPEND);
      writeFully(channel, ByteBuffer.wrap(bytes, split, bytes.length - split));
      // Content and metadata are forced before success is reported, so a COMMITTED result is on
      // stable storage.
      channel.force(true);
    }
    faults.at(CommitPoint.AFTER_FORCE);
    forceDirectoryIfSupported(parent);
  }

  /**
   * The tail is copied and forced into the quarantine file before the ledger is truncated, so the
   * cut bytes still exist elsewhere if truncation fails.
   */
  private void isolateSuffix(long validBytes, long epochMs) throws IOException {
    long size = Files.size(path);
    if (validBytes >= size) {
      return;
    }
    // The file name uses the instant with colons replaced by hyphens; if that name exists, "-1",
    // "-2" and so on are appended until one is free.
    String stamp =
        Instant.ofEpochMilli(Math.max(0L, epochMs)).toString().replace(':', '-');
    Path quarantine = path.resolveSibling(path.getFileName() + ".corrupt-tail-" + stamp);
    for (int suffix = 1; Files.exists(quarantine); suffix++) {
      quarantine =
          path.resolveSibling(path.getFileName() + ".corrupt-tail-" + stamp + "-" + suffix);
    }
    try (FileChannel source = FileChannel.open(path, StandardOpenOption.READ);
        FileChannel target =
            FileChannel.open(
                quarantine, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
      long position = validBytes;
      long remaining = size - validBytes;
      while (remaining > 0L) {
        long transferred = source.transferTo(position, remaining, target);
        // transferTo may move fewer bytes than asked, so it loops; a zero result is an error
        // rather than an endless loop.
        if (transferred <= 0L) {
          throw new IOException("could not quarantine corrupt ledger tail");
        }
        position += transferred;
        remaining -= transferred;
      }
      target.force(true);
    }
    try (FileChannel ledger = FileChannel.open(path, StandardOpenOption.WRITE)) {
      ledger.truncate(validBytes);
      ledger.force(true);
    }
    corruptRecords++;
    lastStatus = IngestStatus.REJECTED_CORRUPT.name();
  }

  /**
   * A single channel write may write only part of the buffer, so writing repeats until nothing
   * remains.
   */
  static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
    while (buffer.hasRemaining()) {
      channel.write(buffer);
    }
  }

  /**
   * Only the unsupported and access-denied cases are ignored; any other IOException from opening
   * or forcing the directory still propagates.
   */
  static void forceDirectoryIfSupported(Path directory) throws IOException {
    try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
      channel.force(true);
    } catch (UnsupportedOperationException | AccessDeniedException ignored) {
      // Directory handles are platform-specific.  A successful file force remains mandatory.
    }
  }

  /**
   * A JSON null counts as missing; a non-primitive value makes getAsString throw, and the caller
   * treats that as a corrupt line.
   */
  private static String requiredString(JsonObject in, String key) {
    if (!in.has(key) || in.get(key).isJsonNull()) {
      throw new IllegalArgumentException("missing " + key);
    }
    return in.get(key).getAsString();
  }

  /**
   * getAsInt throws on non-numeric values, which also ends up as a corrupt line.
   */
  private static int requiredInt(JsonObject in, String key) {
    if (!in.has(key) || in.get(key).isJsonNull()) {
      throw new IllegalArgumentException("missing " + key);
    }
    return in.get(key).getAsInt();
  }
}
