/*
 * Assigns sequence numbers to outgoing event log entries and tracks the highest number below which
 * every number has finished its transaction. handleEventLogPersist gathers entries in the current
 * transaction's context data, beforeTransactionCommit numbers and stores them, and
 * afterTransactionCompletion passes them to a single-thread executor. That executor advances the
 * published maximum and notifies the pusher with the batch's destination sites. init must run
 * before transactions so numbering resumes after the stored maximum.
 */
package com.vmware.hms.eventlog;

import com.vmware.hms.eventlog.delivery.AbstractEventPusher;
import com.vmware.hms.eventlog.repository.impl.OutgoingEventLogRepositoryImpl;
import com.vmware.jvsl.persistence.transaction.TransactionContext;
import com.vmware.jvsl.persistence.transaction.TransactionInterceptor;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class EventLogCounter implements TransactionInterceptor, DisposableBean {

  public static final long INITIAL_SEQUENCE_NUMBER = 0;

  private static final Logger LOG = LoggerFactory.getLogger(EventLogCounter.class.getName());

  @Autowired
  private OutgoingEventLogRepositoryImpl outgoingEventLogRepository;

  @Autowired
  private AbstractEventPusher eventPusher;

  /**
   * Next number to hand out; getAndIncrement keeps numbers unique across concurrent commits.
   */
  private final AtomicLong nextSequenceNumber = new AtomicLong();

  /**
   * Numbers whose transactions completed but sit after a gap; only read and changed on the
   * executor thread.
   */
  private final PriorityQueue<Long> unprocessedSequenceNumbersQueue = new PriorityQueue<>();

  private Set<String> destinationSites = new HashSet<>();

  /**
   * Entry lists whose numbers were handed out in beforeTransactionCommit, held until completion.
   */
  private final Set<List<OutgoingEventLogEntity>> numberedEventLogs =
      Collections.newSetFromMap(Collections.synchronizedMap(new IdentityHashMap<>()));

  private volatile long maxPublishedSequenceNumber = -1;

  private final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "event-log-sequencer"));

  @Override
  public void destroy() {
    executor.shutdown();
  }

  protected void init() {
    determineNextSequenceNumber();
    // A stored maximum of 9 gives next 10 and published maximum 9; an empty repository gives next
    // 0 and maximum -1, so number 0 is the first awaited.
    long max = nextSequenceNumber.get() - 1;
    LOG.debug("setMaxPublishedSequenceNumber: " + max + " (init)");
    setMaxPublishedSequenceNumber(max);
  }

  public void setMaxPublishedSequenceNumber(long x) {
    maxPublishedSequenceNumber = x;
    // Keeps the repository's copy equal to this field.
    outgoingEventLogRepository.setMaxPublishedSequenceNumber(x);
  }

  @Transactional(readOnly = true)
  void determineNextSequenceNumber() {
    Long max = outgoingEventLogRepository.findMaxEventLogSequenceNumber(false);
    // Null means no stored entries, so numbering starts at INITIAL_SEQUENCE_NUMBER.
    long next = max != null ? max + 1 : INITIAL_SEQUENCE_NUMBER;
    nextSequenceNumber.set(next);
  }

  public void handleEventLogPersist(OutgoingEventLogEntity eventLog) {
    TransactionContext ctx = TransactionContext.currentTransactionContext();
    // Entries are keyed by this interceptor in the transaction's data, so each transaction keeps
    // its own list; without a context the entry is only logged and is never numbered or stored.
    if (ctx != null) {
      @SuppressWarnings("unchecked")
      List<OutgoingEventLogEntity> eventLogs = (List<OutgoingEventLogEntity>) ctx.getData(this);
      if (eventLogs == null) {
        eventLogs = new LinkedList<>();
        ctx.putData(this, eventLogs);
      }
      eventLogs.add(eventLog);
    } else {
      LOG.warn("incrementEventLogCount failed - no transaction context found", new Exception());
    }
  }

  @Override
  public void afterTransactionBegin(TransactionContext txContext) {}

  @Override
  public void beforeTransactionCommit(TransactionContext txContext) {
    if (txContext == null) {
      LOG.warn("seems that we have missed a transaction begin", new Exception());
      return;
    }
    @SuppressWarnings("unchecked")
    List<OutgoingEventLogEntity> eventLogs = (List<OutgoingEventLogEntity>) txContext.getData(this);
    if (eventLogs == null || eventLogs.isEmpty()) {
      return;
    }
    // Numbers are taken and entities created here, at commit time, rather than when
    // handleEventLogPersist is called.
    long sn = -1;
    numberedEventLogs.add(eventLogs);
    for (OutgoingEventLogEntity eventLog : eventLogs) {
      sn = nextSequenceNumber.getAndIncrement();
      eventLog.setSequenceNumber(sn);
      outgoingEventLogRepository.create(eventLog);
    }
  }

  @Override
  public void afterTransactionCommit(TransactionContext txContext) {}

  @Override
  public void afterTransactionRollback(TransactionContext txContext) {}

  @Override
  public void afterTransactionCompletion(TransactionContext txContext) {
    if (txContext == null) {
      LOG.warn("seems that we have missed a transaction begin", new Exception());
      return;
    }
    @SuppressWarnings("unchecked")
    List<OutgoingEventLogEntity> eventLogs = (List<OutgoingEventLogEntity>) txContext.getData(this);
    if (eventLogs == null || eventLogs.isEmpty()) {
      return;
    }
    // Queues the numbers handed out in beforeTransactionCommit; a number never queued would hold
    // processQueue at the gap before it.
    if (!numberedEventLogs.remove(eventLogs)) {
      return;
    }
    processCompletedEventLogs(eventLogs);
  }

  private void processCompletedEventLogs(List<OutgoingEventLogEntity> eventLogs) {
    // The single executor thread serialises all use of the queue and destinationSites.
    executor.execute(() -> {
      // Gathered until the maximum moves, so the notification names every site with newly
      // published entries; null aliases are skipped.
      for (OutgoingEventLogEntity eventLog : eventLogs) {
        unprocessedSequenceNumbersQueue.add(eventLog.getSequenceNumber());
        String destinationSiteAlias = eventLog.getDestinationSiteAlias();
        if (destinationSiteAlias != null) {
          destinationSites.add(destinationSiteAlias);
        }
      }
      long _max = maxPublishedSequenceNumber;
      long max = processQueue(_max);
      // Published maximum and pusher change only when the maximum moved; with maximum 4 and queue
      // {5, 6, 8}, processQueue returns 6 and 8 waits for 7.
      if (_max != max) {
        LOG.debug("setMaxPublishedSequenceNumber: " + max);
        setMaxPublishedSequenceNumber(max);
        eventPusher.newOutgoingEventsLogged(destinationSites);
        destinationSites = new HashSet<>();
      }
    });
  }

  // Advances past the contiguous run of queued sequence numbers following maxPublishedSN.
  private long processQueue(long maxPublishedSN) {
    while (true) {
      Long sn = unprocessedSequenceNumbersQueue.peek();
      if (sn == null) {
        return maxPublishedSN;
      }
      long seqNum = sn;
      if (maxPublishedSN + 1 != seqNum) {
        return maxPublishedSN;
      }
      ++maxPublishedSN;
      unprocessedSequenceNumbersQueue.poll();
    }
  }
}
