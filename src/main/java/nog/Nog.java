/*
 * Polls an INogSource for logs and routes each one by topic to a registered watcher. Handling runs
 * on the topic's thread, which the thread strategy chooses, and goes through the transformer first
 * if one is set. Handlers and the transformer must be set before start or SyncNog.mainLoop sets
 * the active flag. Either of those then runs the polling loop on the calling thread until stop
 * clears the flag. stop queues saveNow for each watcher on its topic thread and then shuts down
 * the strategy. SameProcessNog wraps an instance built without a source, so callers push data
 * directly and get reports back through futures that run on the topic thread.
 */
package nog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import nog.exception.INogExceptionHandler;
import nog.io.INogSource;
import nog.persistence.CombinedKey;
import nog.persistence.ComcatWatch;
import nog.persistence.INogDataStore;
import nog.persistence.TimeUnit;
import nog.persistence.Watch;
import nog.threading.INogThreadStrategy;
import nog.threading.NogSingleThread;
import nog.threading.OneThreadForAll;
import nog.transform.INogTransform;
import nog.watcher.INogWatcher;
import nog.watcher.Overwatcher;
import nog.watcher.Triwatcher;

public class Nog<I, P> {

    /**
     * Public and mutable; expiryTime returns whatever is stored here, starting at -1.
     */
    public long defaultExpirySave = -1;
    private final INogSource<I> reader;
    private final INogExceptionHandler exceptionHandler;
    /**
     * Caps how many reads the inner loop makes before control returns to the outer loop; null
     * reads count too, and with 0, as sameProcess passes, no read happens.
     */
    private final int PROCESSING_LIMIT_PER_LOOP;


    /**
     * Volatile so a stop() on another thread is seen by the polling loop, and so handler and
     * transformer see the started state.
     */
    private volatile boolean _isActive = false;
    /**
     * Volatile because stopOnNoMoreLog may set it from another thread while the loop reads it.
     */
    private volatile boolean _stopOnNoMoreLog = false;


    /**
     * Concurrent map because publishTrio inserts watchers from topic threads while other threads
     * read it.
     */
    private ConcurrentHashMap<String, INogWatcher<P>> handlers = new ConcurrentHashMap<>();
    private INogTransform<I, P> transformer;
    private INogThreadStrategy threadStrategy;
    private INogDataStore dataStorage;


    public Nog(INogSource<I>            reader,
               INogThreadStrategy       threadStrategy,
               INogExceptionHandler     exceptionHandler,
               int                      PROCESS_LIMIT_PER_LOOP,
               INogDataStore                dataStorage) {

        this.reader             = reader;
        this.threadStrategy     = threadStrategy;
        this.exceptionHandler   = exceptionHandler;
        this.PROCESSING_LIMIT_PER_LOOP = PROCESS_LIMIT_PER_LOOP;
        this.dataStorage                = dataStorage;
    }

    /**
     * Builds a Nog with no source, a OneThreadForAll strategy, the consumer adapted as exception
     * handler and a loop limit of 0. Each map entry is registered through handler, which is
     * allowed because the instance is not yet active.
     */
    public static SameProcessNog sameProcess(INogDataStore dataStorage,
                                             Map<String, INogWatcher<Object[]>> handlers,
                                             Consumer<Throwable> errorConsumer) {
        Nog<Object[], Object[]> nog =
                new Nog<>(null,
                          new OneThreadForAll(),
                          errorConsumer::accept,
                          0,
                          dataStorage);

        for (Map.Entry<String, INogWatcher<Object[]>> entry : handlers.entrySet()) {
            String k = entry.getKey();
            INogWatcher<Object[]> v = entry.getValue();
            nog.handler(k, v);
        }

        return new SameProcessNog(nog);
    }

    /**
     * Access Nog using synchronous methods
     * @return Proxy Nog
     */
    public SyncNog<I, P> sync() {
        return new SyncNog<>(this);
    }

    /**
     * Throws once active. initWith runs before the put, so the watcher is bound to this Nog and
     * topic before any lookup can find it. Registering a topic again replaces the earlier watcher.
     */
    public synchronized Nog handler(String topic, INogWatcher<P> handler) {

        if (_isActive) {
            throw new CannotChangeAfterStarted();
        }

        handler.initWith(this, topic);
        handlers.put(topic, handler);

        return this;
    }

    /**
     * Same started-state rule as handler; leaving it null passes logs to watchers untransformed.
     */
    public synchronized Nog transformer(INogTransform<I, P> transform) {

        if (_isActive) {
            throw new CannotChangeAfterStarted();
        }

        this.transformer = transform;
        return this;
    }


    /**
     * Unsynchronized and allowed after start; the flag takes effect at the next null read.
     */
    public Nog<I, P> stopOnNoMoreLog(boolean _stopOnNoMoreLog) {
        this._stopOnNoMoreLog = _stopOnNoMoreLog;
        return this;
    }

    /**
     * The outer loop repeats while active and re-enters at once, with no wait, when canRead is
     * false. The inner loop reads from random topics until the limit is hit. Exceptions from
     * reading, and the missing thread or handler errors from handle, go to the exception handler,
     * and polling continues.
     */
    private void activePollingLoop() throws InterruptedException {


        /**
         * Async Loop
         */
        while (_isActive) {


            /**
             * Processing loop
             */
            int count = 0;
            while (_isActive && reader.canRead() && count < PROCESSING_LIMIT_PER_LOOP) {

                try {

                    String topic = reader.randomTopic();
                    I log = reader.readOne(topic);
                    // Counted before the null check, so null reads use up the budget: with a limit
                    // of 10, ten null reads end the inner pass.
                    count++;

                    if (log != null) {
                        handle(topic, log);
                    } else {

                        // With stopOnNoMoreLog, the first null read ends both loops; otherwise
                        // null reads are skipped.
                        if (_stopOnNoMoreLog) {
                            _isActive = false;
                        }
                    }

                } catch (Exception e) {
                    exception(e);
                }

            }


        }
    }

    /**
     * The missing-thread and missing-handler checks throw on the caller's thread. Transforming and
     * handling run later on the topic's thread, and exceptions there go to exceptionHandler from
     * that thread.
     */
    private void handle(String topic, I log) {

        INogWatcher handler = handlers.get(topic);

        NogSingleThread thread = threadStrategy.choose(topic);

        if (thread == null) {
            throw new NullPointerException("No thread found for topic: " + topic);
        }

        if (handler == null) {
            throw new NullPointerException("No handler found for topic: " + topic);
        }

        // The transformer field is read when the task runs on the topic thread, not when it is
        // submitted.
        thread.submit(() -> {

            try {
                if (transformer != null) {
                    handler.handle(topic, transformer.transform(topic, log));
                } else {
                    handler.handle(topic, log);
                }

            } catch (Exception e) {
                exception(e);
            }
        });
    }




    /**
     * Called from the polling thread and from topic threads, so the handler may be invoked from
     * several threads.
     */
    protected void exception(Throwable e) {
        exceptionHandler.exception(e);
    }

    public INogDataStore dataStorage() {
        return dataStorage;
    }

    /**
     * Thrown by CombinedKey.with when a subkey is added twice.
     */
    public static class DuplicatedKey extends RuntimeException {}


    /**
     * The flag is cleared first so the loop exits. Saves are queued before shutdown so they sit
     * ahead of it on each thread. Their futures are not awaited, so whether they finish depends on
     * how the strategy shuts down.
     */
    public synchronized void stop() {
        _isActive = false;

        saveAll(); //must save before shutdown

        threadStrategy.shutdown();
    }

    /**
     * One saveNow per registered topic, submitted to that topic's thread so it cannot interleave
     * with handling for the topic.
     */
    private List<Future> saveAll() {

        List<Future> futures = new ArrayList<>();

        for (Map.Entry<String, INogWatcher<P>> entry : handlers.entrySet()) {
            String topic = entry.getKey();
            INogWatcher<P> value = entry.getValue();


            NogSingleThread thread = threadStrategy.choose(topic);

            futures.add(thread.submit(value::saveNow));

        }

        return futures;
    }

    public List<String> topicList() {
        // Returns a copy, so callers' changes do not touch the registered handlers.
        return new ArrayList<>(handlers.keySet());
    }

    public long expiryTime() {
        return defaultExpirySave;
    }

    /**
     * Runs on the identity's thread so the report does not interleave with pushes. Returns null
     * when no thread is found. Inside the task, it uses the registered watcher's watch, or a fresh
     * Watch bound to this Nog. Exceptions go to the handler and the future yields null.
     */
    private Future<Watch.Report> report(String identity, long from, long to, TimeUnit timeUnit) {

        NogSingleThread thread = threadStrategy.choose(identity);

        if (thread == null) {
            return null;
        }

        return thread.submit(() -> {

            try {
                INogWatcher<P> handler = handlers.get(identity);

                if (handler != null) {
                    return handler.getWatch().report(identity, from, to, timeUnit);
                }

                else {
                    Watch watch = new Watch();
                    watch.nog = this;
                    return watch.report(identity, from, to, timeUnit);
                }

            } catch (Exception e) {
                exception(e);
            }

            return null;

        });

    }


    /**
     * Only an Overwatcher handler supplies its own watch, cast to ComcatWatch. Any other handler,
     * or none, gets a fresh ComcatWatch bound to this Nog. A failure is reported to the handler
     * and yields null.
     */
    private Future<ComcatWatch.CombinedReport> combineReport(String        identity,
                                                       long                   from,
                                                       long                   to,
                                                       TimeUnit               timeUnit,
                                                       Set<String>      ignoreWhat) {


        NogSingleThread thread = threadStrategy.choose(identity);

        if (thread == null) {
            return null;
        }

        return thread.submit(() -> {

            try {
                INogWatcher<P> handler = handlers.get(identity);

                if (handler instanceof Overwatcher) {
                    ComcatWatch watch = (ComcatWatch) handler.getWatch();
                    return watch.combinedReport(identity, from, to, timeUnit, ignoreWhat);

                }




                else {
                    ComcatWatch watch = new ComcatWatch<>();
                    watch.setNog(this);
                    return watch.combinedReport(identity, from, to, timeUnit, ignoreWhat);
                }

            } catch (Exception e) {
                exception(e);
            }

            return null;

        });

    }



    /**
     * Blocks the caller for the whole polling loop; an InterruptedException is only printed,
     * unlike SyncNog.mainLoop, which forwards it.
     */
    public void start() {
        try {
            _isActive = true;
            activePollingLoop();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Thrown by handler and transformer once the instance is active.
     */
    private static class CannotChangeAfterStarted extends RuntimeException {
    }

    public static class InvalidDataType extends RuntimeException {


    }

    /**
     * Lets callers push data directly on topic threads, bypassing the source and polling loop.
     */
    public static class SameProcessNog {

        private final Nog<Object[], Object[]> nog;

        public SameProcessNog(Nog<Object[], Object[]> nog) {

            this.nog = nog;
        }

        /**
         * Goes through handle, so a missing thread or handler throws NullPointerException to the
         * caller, and the transformer applies if set.
         */
        public void publish(String topic, Object[] log) {
            nog.handle(topic, log);
        }


        /**
         * Registers the watcher lazily on the topic thread. putIfAbsent returns any existing
         * watcher, so the first registration wins and initWith runs only for a new insert. This
         * path skips the started-state check. If the registered watcher is not a Triwatcher, the
         * data is dropped, and userId + "" turns null into "null".
         */
        public void publishTrio(String topic, Triwatcher watcher, long timestamp, String userId, double data) {
            NogSingleThread thread = nog.threadStrategy.choose(topic);
            if (thread == null) {
                throw new NullPointerException("No thread found for topic: " + topic);
            }

            thread.submit(() -> {
                INogWatcher<Object[]> handler = nog.handlers.putIfAbsent(topic, watcher);
                if (handler == null) {
                    watcher.initWith(nog, topic);
                    handler = watcher;
                }

                if (handler instanceof Triwatcher) {
                    ((Triwatcher) handler).handleRaw(topic, timestamp, userId + "", data);
                }
            });
        }

        /**
         * The handler is looked up on the caller's thread; the task is submitted only for an
         * Overwatcher, so other topics drop the data without error.
         */
        public void publishCombined(String topic, long timestamp, CombinedKey key, double data) {

            NogSingleThread thread = nog.threadStrategy.choose(topic);
            if (thread == null) {
                throw new NullPointerException("No thread found for topic: " + topic);
            }

            INogWatcher<Object[]> handler = nog.handlers.get(topic);
            if (handler instanceof Overwatcher) {

                thread.submit(() -> {
                    ((Overwatcher)handler).handleRaw(topic, timestamp, key, data);
                });
            }
        }

        /**
         * The lookup runs inside the task, so it sees a watcher that an earlier publishTrio task
         * registered on the same thread; non-Triwatcher topics drop the data.
         */
        public void publishTrio(String topic, long timestamp, String userId, double data) {
            NogSingleThread thread = nog.threadStrategy.choose(topic);
            if (thread == null) {
                throw new NullPointerException("No thread found for topic: " + topic);
            }

            thread.submit(() -> {

                INogWatcher<Object[]> handler = nog.handlers.get(topic);

                if (handler instanceof Triwatcher) {
                    ((Triwatcher) handler).handleRaw(topic, timestamp, userId + "", data);
                }
            });
        }

        /**
         * Uses the current wall-clock milliseconds as the timestamp.
         */
        public void publishTrioNow(String topic, String userId, double data) {
            publishTrio(topic, System.currentTimeMillis(), userId, data);
        }


        /**
         * Blocks until the topic thread finishes; null means either that no thread was found or
         * that the task failed and already reported its exception.
         */
        public Watch.Report report(String identity, long from, long to, TimeUnit timeUnit) throws ExecutionException, InterruptedException {

            Future<Watch.Report> observation = nog.report(identity, from, to, timeUnit);
            if (observation == null) {
                return null;
            }

            return observation.get();
        }


        /**
         * Blocks like report; null when no thread was found or the combined report failed.
         */
        public ComcatWatch.CombinedReport reportCombined(String identity,
                                                         long from,
                                                         long to,
                                                         TimeUnit timeUnit,
                                                         Set<String> ignoreWhat) throws ExecutionException, InterruptedException {

            Future<ComcatWatch.CombinedReport> observation = nog.combineReport(identity, from, to, timeUnit, ignoreWhat);
            if (observation == null) {
                return null;
            }

            return observation.get();
        }


        /**
         * The futures returned by saveAll are dropped, so this does not wait for the saves.
         */
        public void saveAll() {
            nog.saveAll();
        }


        public void stop() {
            nog.stop();
        }
    }

    /**
     * Runs the polling loop on the caller's thread and forwards an InterruptedException to the
     * exception handler.
     */
    public static class SyncNog<I, P> {
        private final Nog<I, P> nog;

        public SyncNog(Nog<I, P> nog) {

            this.nog = nog;
        }

        /**
         * Sets the flag directly, without the synchronization that stop uses.
         */
        public void mainLoop() {
            nog._isActive = true;
            try {
                nog.activePollingLoop();
            } catch (InterruptedException e) {
                nog.exception(e);
            }
        }

        public Nog nog() {return nog;}
    }
}
