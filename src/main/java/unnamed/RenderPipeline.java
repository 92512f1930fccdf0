/*
 * Builds the stages that load and render an ad response. load either wraps the preloaded loader's
 * result or runs a server transaction, and render passes a response through ResponseHandler and
 * the renderer, optionally under a timeout. The cache methods fetch a cache key or report a cache
 * hit, with their results delivered to callbacks on the stored executor. Each step is created from
 * the StageFactory under a StageName. A server response supplied to the constructor or to
 * setServerResponse replaces the transaction runner with an immediate result.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class RenderPipeline {
    public final PreloadedLoader preloadedLoader;
    public final RequestConfig config;
    public final StageFactory stages;
    public final ResponseObserver responseObserver;
    public final Renderer renderer;
    public final RenderListener listener;
    /**
     * The only non-final field. When it is non-null, runServerTransaction returns it at once
     * instead of calling the transaction runner.
     */
    public ServerResponse serverResponse;
    public final AdCache cache;
    public final RequestSource requestSource;
    public final Executor executor;
    public final TransactionRunner transactionRunner;
    public final ErrorReporter errorReporter;

    public RenderPipeline(
        PreloadedLoader preloadedLoader,
        RequestConfig config,
        StageFactory stages,
        ResponseObserver responseObserver,
        Renderer renderer,
        RenderListener listener,
        ServerResponse serverResponse,
        AdCache cache,
        RequestSource requestSource,
        Executor executor,
        TransactionRunner transactionRunner,
        ErrorReporter errorReporter
    ) {
        this.preloadedLoader = preloadedLoader;
        this.config = config;
        this.stages = stages;
        this.responseObserver = responseObserver;
        this.renderer = renderer;
        this.listener = listener;
        this.serverResponse = serverResponse;
        this.cache = cache;
        this.requestSource = requestSource;
        this.executor = executor;
        this.transactionRunner = transactionRunner;
        this.errorReporter = errorReporter;
    }

    public static RenderListener listenerOf(RenderPipeline pipeline) {
        return pipeline.listener;
    }

    public final LoadError toError(Throwable error) {
        // Converts any throwable to a LoadError through ErrorMapper, passing along the error
        // reporter.
        return ErrorMapper.toLoadError(error, errorReporter);
    }

    public final RenderListener getListener() {
        return listener;
    }

    public final ServerResponse notifyResponse(ServerResponse response) throws Exception {
        responseObserver.observe(response);
        return response;
    }

    public final AsyncResult fetchCacheKey(CacheRequest cacheRequest) {
        // The incoming request is given the cache request before being passed to
        // cache.getCacheKey.
        StageFuture future = stages.create(StageName.GET_CACHE_KEY, requestSource.request()).transformAsync(input -> {
            RequestParcel request = (RequestParcel) input;
            request.cacheRequest = cacheRequest;
            return cache.getCacheKey(request);
        }).build();
        // CacheKeyCallback receives the result on the executor, and the same future is returned so
        // callers can chain on it too.
        AsyncResults.addCallback(future, new CacheKeyCallback(this), executor);
        return future;
    }

    public final AsyncResult notifyCacheHit(RequestParcel request) {
        // cache.notifyCacheHit is called right away, while the stage is being built, not when the
        // stage runs.
        StageFuture future = stages.create(StageName.NOTIFY_CACHE_HIT, cache.notifyCacheHit(request)).build();
        AsyncResults.addCallback(future, new CacheHitCallback(this), executor);
        return future;
    }

    public final AsyncResult render(AsyncResult response) {
        // The response first goes through ResponseHandler, then the renderer transforms it
        // asynchronously.
        StageBuilder builder = stages.create(StageName.RENDERER, response).transform(new ResponseHandler(this)).transformAsync(renderer);
        Flag timeoutDisabled = Flags.rendererTimeoutDisabled;
        // The timeout is added only when the disable flag reads false, and its length is read from
        // the seconds flag on every call; for example, a value of 30 gives a 30-second limit.
        if (!((Boolean) FlagRegistry.instance().read(timeoutDisabled))) {
            Flag timeoutSeconds = Flags.rendererTimeoutSeconds;
            builder = builder.withTimeout(((Integer) FlagRegistry.instance().read(timeoutSeconds)).intValue(), TimeUnit.SECONDS);
        }

        return builder.build();
    }

    public final AsyncResult load() {
        RequestParams params = config.params;
        // The server transaction runs only when neither a preloaded ad nor a preloaded response is
        // set; either one alone selects the preloaded loader.
        if (params.preloadedAd == null && params.preloadedResponse == null) {
            return runServerTransaction(requestSource.request());
        }
        StageFactory stages = this.stages;
        StageName stageName = StageName.PRELOADED_LOADER;
        return Stages.fromFuture(preloadedLoader.load(), stageName, stages).build();
    }

    public final AsyncResult runServerTransaction(AsyncResult request) {
        ServerResponse response = serverResponse;
        if (response != null) {
            StageFactory stages = this.stages;
            StageName stageName = StageName.SERVER_TRANSACTION;
            return Stages.fromFuture(AsyncResults.immediate(response), stageName, stages).build();
        }
        // Recorded only when the transaction runner is actually used, not when a stored response
        // is returned.
        ClientHelper.runtime().recordServerTransaction();
        StageBuilder builder = stages.create(StageName.SERVER_TRANSACTION, request);
        TransactionRunner runner = transactionRunner;
        return builder.transformAsync(input -> runner.run((RequestParcel) input)).build();
    }

    /**
     * Takes effect for the next runServerTransaction call; stages already built are unaffected.
     */
    public final void setServerResponse(ServerResponse response) {
        serverResponse = response;
    }
}
