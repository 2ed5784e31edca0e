/*
 * Keeps a journal of object changes in two stages: record() only appends each change to a pending
 * store, and a background task started by start() repeatedly pulls pending records in chunks of up
 * to 100 and stamps each into the change record store, whose ids serve as sequence numbers. Before
 * storing a stamped update or remove it discards older records for the same object. Readers poll
 * getChanges with a token of the form guid(seq) and get the records after that number, a new token
 * and a flag telling whether more remain. start() must run before tokens are made or parsed, and
 * stop() ends the background loop.
 */
package com.vmware.hms.updates.persistent;

import com.vmware.hms.db.entities.ChangeRecordEntity;
import com.vmware.hms.db.entities.PendingChangeRecordEntity;
import com.vmware.hms.db.repository.ChangeRecordRepository;
import com.vmware.hms.db.repository.HmsLocalServerRepository;
import com.vmware.hms.db.repository.PendingChangeRecordRepository;
import com.vmware.hms.updates.ChangeList;
import com.vmware.hms.updates.ChangeReader;
import com.vmware.hms.updates.ChangeRecord;
import com.vmware.hms.updates.ChangeRecorder;
import com.vmware.hms.updates.InvalidToken;
import com.vmware.jvsl.sessions.db.entitites.LocalServerEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Configurable;
import org.springframework.transaction.annotation.Transactional;

/**
 * The volatile fields are written by the stamping thread and read by the threads that call
 * getChanges and getLatestToken.
 */
@Configurable
public class PersistentChangeJournal implements ChangeRecorder, ChangeReader {

   // The maximum records number which can be stamped in one chunk.
   private static final int CHUNK_TO_STAMP_SIZE = 100;

   // The timeout between 2 check for new pending change records.
   private static final int CHECK_FOR_NEW_RECORDS_INTERVAL = 1;

   // The maximum number of pending changes (older than the last saved
   // sequence number) which should be kept in the pending changes store.
   private static final int MAX_HISTORY_OF_PENDING_CHANGES = 1000;

   @Autowired
   protected ChangeRecordRepository changeRecordRepository;

   @Autowired
   protected PendingChangeRecordRepository pendingChangeRecordRepository;

   // The default number of changes before cleaning up the change
   // records.
   private final int DEFAULT_CHANGE_COUNT_TO_CLEAN_UP = 500;

   // The default lifetime of a change record.
   private final long DEFAULT_CHANGE_LIFETIME = TimeUnit.DAYS.toMillis(2);

   private final Logger log = LoggerFactory
         .getLogger("hms.updates.persistentChangeJournal");

   @Resource(name = "scheduledThreadPool")
   private ScheduledExecutorService executor;

   @Autowired
   private HmsLocalServerRepository localServerRepository;

   /**
    * Set only in start(); it prefixes every token and parseToken rejects tokens with any other
    * prefix.
    */
   private String hmsServerGuid;

   // Keeps track up to which sequence number, the pending changes have
   // been stamped.
   private volatile long pendingChangesCursor = -1;

   // We keep the last sequence number in memory, for quick validation
   // of incoming tokens.
   private volatile long lastSequenceNumber = -1;

   // Indicates whether this instance is disposed and should not be reused.
   private volatile boolean disposed = false;

   // The number of changes, after which a clean up is performed.
   private final int changeCountToCleanUp;

   // The change record lifetime.
   private final long changeLifetime;

   // The number of changes left until cleanup.
   private int changeCountLeftToCleanUp;

   /**
    * Cleans up after every 500 stamped changes and removes change records older than two days.
    */
   public PersistentChangeJournal() {
      this(500, TimeUnit.DAYS.toMillis(2));
   }

   /**
    * The countdown starts at the full count, so the first cleanup happens after exactly
    * changeCountToCleanUp stamps.
    */
   public PersistentChangeJournal(int changeCountToCleanUp, long changeLifetime) {
      this.changeCountToCleanUp = changeCountToCleanUp;
      this.changeLifetime = changeLifetime;
      this.changeCountLeftToCleanUp = this.changeCountToCleanUp;
   }

   @Transactional
   @Override
   public void record(ChangeRecord change) {
      // No sequence number is assigned here; readers see the change only after the background task
      // stamps it.
      log.trace("Recording change: " + change.toString());
      // Store the change in the pending changes table. Later the changes are
      // stamped with a sequence number.
      PendingChangeRecordEntity pcre = new PendingChangeRecordEntity(change);
      pendingChangeRecordRepository.create(pcre);
   }

   // Retrieves the next set of changes. Reads at maximum the amount of
   // changes indicated by the maxChanges parameter.
   // @param token. The continuation token.
   // @param maxChanges. The max amount of changes
   // @return returns a paged set of changes.
   @Override
   public ChangeList getChanges(final String token, final int maxChanges)
         throws InvalidToken {
      // An invalid token is rejected before any repository read.
      long previousSeqNumber = parseToken(token);
      // Read before the page is fetched and used only for the hasMore flag; e.g. token abc(40),
      // maxChanges 10, records 41 to 50 returned and latest 55 give token abc(50) with the flag
      // true.
      long latestTokenNumber = getLatestTokenTx();
      log.trace("Latest sequence number is " + String.valueOf(latestTokenNumber));

      List<ChangeRecordEntity> changeRecords = getChangeRecordsSinceTx(
            previousSeqNumber, maxChanges);

      // Retrieve the next starting sequence number from the boundary of the
      // list.
      long seqNumber = changeRecords.isEmpty() ? previousSeqNumber
            : changeRecords.get(changeRecords.size() - 1).getId();

      // Need to remap to a list of changes, since the ChangeList doesn't work
      // with entities.
      ArrayList<ChangeRecord> changesList = new ArrayList<>(
            changeRecords.size());
      for (ChangeRecordEntity cre : changeRecords) {
         ChangeRecord currentChangeRecord = cre.getChangeRecord();
         changesList.add(currentChangeRecord);
      }
      return new ChangeList(changesList, makeToken(seqNumber),
            latestTokenNumber > seqNumber);
   }

   // Retrieves the current token to be used for future polling.
   // @return the current token.
   @Override
   public String getLatestToken() {
      // A caller starting from this token receives only changes stamped afterwards.
      return makeToken(getLatestTokenTx());
   }

   @Transactional(readOnly = true)
   private long getLatestTokenTx() {
      return changeRecordRepository.getLatestToken();
   }

   @Transactional(readOnly = true)
   private List<ChangeRecordEntity> getChangeRecordsSinceTx(
         long previousToken, int maxRecords) {
      return changeRecordRepository.getChangeRecordsSince(previousToken,
            maxRecords);
   }

   /**
    * Called once per stamped record; with a count of 500 the 500th stamp brings the counter to 0,
    * resets it to 500 and runs cleanUp, and a count of 0 or less runs cleanUp on every stamp.
    */
   private void recordCountDown() {
      --changeCountLeftToCleanUp;
      if (changeCountLeftToCleanUp <= 0) {
         changeCountLeftToCleanUp = changeCountToCleanUp;
         cleanUp();
      }
   }

   @Transactional
   private void cleanUp() {
      // Delete all changes created before the given lifetime.
      Calendar maxTimestamp = Calendar.getInstance();
      // The cutoff is now minus the lifetime, e.g. two days ago with the defaults.
      maxTimestamp.setTimeInMillis(Calendar.getInstance().getTimeInMillis()
            - changeLifetime);
      changeRecordRepository.deleteBefore(maxTimestamp);
      // Delete pending changes older than a fixed number of changes before
      // the pending changes cursor.
      long maxSequenceNumber = pendingChangesCursor
            - MAX_HISTORY_OF_PENDING_CHANGES;
      // With the cursor at 1500, pending records before 500 are deleted; at 1000 or below,
      // including the initial -1, nothing is deleted.
      if (0 < maxSequenceNumber) {
         pendingChangeRecordRepository.deleteBefore(maxSequenceNumber);
      }
   }

   public void start() throws Exception {
      // The GUID is needed to build tokens, and initJournal sets the last sequence number that
      // parseToken checks against, so both come before the task is scheduled.
      initializeServerGuid();

      // Read all pending changes from the last cursor item.
      initJournal();

      // Start the processor of the future changes.
      executor.execute(new Runnable() {
         public void run() {
            if (disposed) {
               return;
            }
            try {
               stampAllChangeRecords();
            } catch (Exception e) {
               log.error("Error while stamping change records", e);
            } finally {
               if (!disposed) {
                  executor.schedule(this, CHECK_FOR_NEW_RECORDS_INTERVAL,
                        TimeUnit.SECONDS);
               }
            }
         }
      });
   }

   // Stamps all pending change records.
   public synchronized void stampAllChangeRecords() {
      boolean benefit = false;
      do {
         benefit = stampChangeRecords(CHUNK_TO_STAMP_SIZE);
      } while (benefit && !disposed);
   }

   @Transactional(readOnly = true)
   private List<PendingChangeRecordEntity> getRecords(int chunkSize) {
      return pendingChangeRecordRepository.getPendingChangeRecords(chunkSize);
   }

   /**
    * Returns true when a non-empty chunk was stamped, which tells the caller to try another chunk.
    */
   private boolean stampChangeRecords(int chunkSize) {
      // Get a chunk of pending changes.
      List<PendingChangeRecordEntity> pendingChangeRecords = getRecords(chunkSize);
      if (pendingChangeRecords.isEmpty()) {
         return false;
      }
      log.trace("Stamping new change records...");
      int count = pendingChangeRecords.size();
      for (PendingChangeRecordEntity pcre : pendingChangeRecords) {
         // Translate and store the stamped entry into a change record.
         stampChangeRecord(pcre);
         // Advance the cursor.
         pendingChangesCursor = Math.max(pendingChangesCursor, pcre.getId());
      }
      log.trace("Stamped " + count + " record(s)");
      return true;
   }

   @Transactional
   private void stampChangeRecord(PendingChangeRecordEntity pcr) {
      // Reload the record from the database.
      PendingChangeRecordEntity pcre = pendingChangeRecordRepository.find(pcr
            .getId());
      ChangeRecord change = pcre.getChangeRecord();
      // For update and remove, we need to discard any previous changes for
      // the same object.
      if (!change.isCollectionChange()) {
         ChangeRecord.ChangeType ct = change.getObjectChangeType();
         switch (ct) {
         case create:
            // There is no such object yet, so we should not discard anything.
            break;
         case update:
            // Removes earlier records with the same change type and the same object value, so only
            // the newest update for an object remains.
            changeRecordRepository.removeSimilar(ct.toString(), change
                  .getMoRef().getValue());
            break;
         case remove:
            // A removal makes every earlier record for the object irrelevant, so all of them are
            // dropped.
            changeRecordRepository.removeAllForSameObject(change.getMoRef()
                  .getValue());
            break;
         default:
            // An unknown type is only logged; the change is still marked processed and stored
            // below.
            String errMessage = "Unknown change type encountered: "
                  + ct.toString();
            log.error(errMessage);
         }
      }
      // Mark the pending record as stamped.
      pcre.setProcessed(true);
      pendingChangeRecordRepository.update(pcre);

      // Store the change to the default repository.
      ChangeRecordEntity cre = new ChangeRecordEntity(change);
      changeRecordRepository.create(cre);
      // Cache the last sequence number.
      lastSequenceNumber = cre.getId();
      recordCountDown();
   }

   @Transactional(readOnly = true)
   private void initJournal() {
      // Read the recently persisted change records.
      changeRecordRepository.getRecentChanges();

      // Initialize the last sequence number.
      lastSequenceNumber = changeRecordRepository.getLatestToken();

      // Prepare to read all non-processed records.
      pendingChangesCursor = -1;
      log.info("Pending change cursor is initialized to "
            + pendingChangesCursor);
   }

   // Obtains the hms server guid.
   @Transactional(readOnly = true)
   private void initializeServerGuid() {
      LocalServerEntity localSiteEntity = localServerRepository
            .getLocalSite();
      hmsServerGuid = localSiteEntity.getUuid().toString();
      log.info("HMS Server guid initialized to '" + hmsServerGuid + "'");
   }

   /**
    * E.g. GUID abc and seqno 42 give abc(42).
    */
   private String makeToken(long seqno) {
      StringBuilder token = new StringBuilder();
      token.append(hmsServerGuid).append("(").append(seqno).append(")");
      return token.toString();
   }

   /**
    * Checks run in order: a '(' and a ')' must exist with the first '(' before the first ')', the
    * text before '(' must equal the GUID, the text between must parse as a long, and that number
    * must not exceed lastSequenceNumber. For abc(42) the positions are 3 and 6, giving GUID abc
    * and number 42; anything after ')' is ignored and negative numbers such as abc(-1) pass.
    */
   private long parseToken(String token) throws InvalidToken {
      int seqnoStartPos = token.indexOf('(');

      if (-1 == seqnoStartPos) {
         throw new InvalidToken(
               "Can not determine sequence number start position" + token, token);
      }
      int seqnoEndPos = token.indexOf(')');
      if (-1 == seqnoEndPos) {
         throw new InvalidToken(
               "Can not determine sequence number end position" + token, token);
      }
      // Validate the start and end positions.
      if (seqnoStartPos > seqnoEndPos) {
         throw new InvalidToken("Invalid token: " + token, token);
      }

      // Extract the token's HMS Server GUID and validate it.
      String tokenGuid = token.substring(0, seqnoStartPos);
      if (!hmsServerGuid.equals(tokenGuid)) {
         throw new InvalidToken(
               "HMS Server GUID does not match: " + token, token);
      }

      // Extract the sequence number.
      String seqNumberText = token.substring(seqnoStartPos + 1, seqnoEndPos);

      long seqNumber = -1;
      try {
         seqNumber = Long.parseLong(seqNumberText);
      } catch (NumberFormatException nfe) {
         throw new InvalidToken("Invalid sequence number format: "
               + seqNumberText, nfe, seqNumberText);
      }
      if (seqNumber > lastSequenceNumber) {
         throw new InvalidToken(
               "The extracted sequence number is greater than to the last sequence number "
                     + seqNumberText, seqNumberText);
      }

      return seqNumber;
   }

   /**
    * Only sets the flag: the background task checks it before each run and before rescheduling,
    * and the stamping loop stops after its current chunk; the executor itself is left running.
    */
   public void stop() {
      disposed = true;
   }

}
