/*
 * Traces Redis commands sent through a Vert.x Redis client: send resolves a trace context, builds
 * a command label and records timing around OriginMethod.call(). When handler tracing is on, the
 * caller's result handler is wrapped in WeaveResultHandler, which finishes the timing and
 * SQL-style record when the async result arrives. Otherwise send finishes timing itself right
 * after the call. VertxSqlRedis and VertxStatRedis carry the label, address, parameters and start
 * time from send to the handler.
 */
package io.vertx.redis.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.redis.RedisOptions;

import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.context.vertx.VertxStatRedisClientCollector;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.DateUtil;
import valvadex.vertx3_5_3.WeaveConf;

@Weaving
public abstract class AbstractRedisClient {

	/**
	 * Kept from the constructor; host and port are joined as "host:port" for the address in every
	 * record.
	 */
	RedisOptions weaveRedisConfig;
	Vertx weaveVertx;

	/**
	 * Fetched once per client; startTrace is paired with endTrace either later in send or in
	 * WeaveResultHandler.handle.
	 */
	final VertxStatRedisClientCollector vertxStatRedisClient;

	AbstractRedisClient(Vertx vertx, RedisOptions config) {
		this.weaveRedisConfig = config;
		this.weaveVertx = vertx;
		this.vertxStatRedisClient = VertxStatRedisClientCollector.getInstance();
	}

	final <T> void send(RedisCommand command, List<?> args, Class<T> returnType, boolean binary, Handler<AsyncResult<T>> resultHandler) {

		TraceContext ctx = null;
		String param = null;
		String paramSql = null;
		int paramCount = 0;
		// Milliseconds derived from nanoTime; only the non-wrapped path later uses it for the
		// elapsed time.
		long stime = System.nanoTime() / 1000000;
		String sql = command.name();
		boolean redisParamEnabled = false;
		try {
			vertxStatRedisClient.startTrace(sql, stime);
			VertxStatRedis vertxStatRedis = new VertxStatRedis(sql);
			// A txid stored on the Vert.x context takes precedence over the thread-local context;
			// a non-numeric value makes Long.valueOf throw, the catch below logs it and the
			// command still runs untraced.
			String txidStr = weaveVertx.getOrCreateContext().get("WTP-TXID");
			if (txidStr != null) {
				long txid = Long.valueOf(txidStr);
				ctx = TraceContextManager.getContext(txid);
			} else {
				ctx = TraceContextManager.getLocalContext();
			}
			if (ctx != null) {
				TraceContextManager.attach(ctx);
				ctx.thread = Thread.currentThread();
				// Arguments are captured only when both parameter flags are on, the call is not
				// binary, the list is non-empty and its first element is a String.
				if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_vertx_redis_client_param_enabled && !binary && args != null && args.size() > 0) {
					if (args.get(0) instanceof String)
						redisParamEnabled = true;
				}
				if (redisParamEnabled) {
					StringBuilder sb = new StringBuilder();
					// For a command named SET with args ["k","v"], param becomes "k,v", paramSql
					// "[?,?]" and sql "SET [?,?]", so values stay out of the label.
					int s = args.size() - 1;
					for (int i = 0; i < args.size(); i++) {
						sb.append(args.get(i));
						if (i < s)
							sb.append(",");
					}
					param = sb.toString();
					if (param != null && param.length() > 0) {
						sb = new StringBuilder();
						paramCount = args.size();
						sb.append("[");
						int n = paramCount - 1;
						for (int i = 0; i < paramCount; i++) {
							sb.append("?");
							if (i < n) {
								sb.append(",");
							}
						}
						sb.append("]");
						paramSql = sb.toString();
						if (paramSql != null && paramSql.length() > 0) {
							sql += " " + paramSql;
						}
					}
				}

				StringBuilder dbStr = new StringBuilder();
				dbStr.append(weaveRedisConfig.getHost() + ":" + weaveRedisConfig.getPort());
				VertxSqlRedis vertxSqlRedis = new VertxSqlRedis(sql, dbStr.toString(), param, ctx);
				if (WeaveConf.trace_vertx_redis_handler_enabled) {
					// Wrapping moves completion to the async callback; the instanceof check after
					// the call then skips the immediate endTrace.
					resultHandler = new WeaveResultHandler<T>(ctx, vertxStatRedis, vertxSqlRedis, resultHandler);
				}
			}
		} catch (Throwable t) {
			Logger.println("Vertx RedisClient", t.getMessage());
		}
		// Runs whether or not the setup above failed, since any setup error is caught and logged
		// first.
		OriginMethod.call();

		try {
			// No wrapper means no later callback, so elapsed time and a trace message are recorded
			// here, the message only when a context exists.
			if (!(resultHandler instanceof WeaveResultHandler)) {
				long etime = System.nanoTime() / 1000000;
				int elapsed = (int) (etime - stime);
				if (ctx != null) {
					StringBuilder dbStr = new StringBuilder();
					dbStr.append(weaveRedisConfig.getHost() + ":" + weaveRedisConfig.getPort());
					TxMessage.trace(ctx, "redis", sql + " (" + dbStr.toString() + ")");
				}
				vertxStatRedisClient.endTrace(command.name(), elapsed, null);
			}

		} catch (Throwable t) {
			Logger.println("AbstractRedisClient", t.getMessage());
		}
	}

	class VertxSqlRedis {
		String sql;
		String dbAddress;
		String param;
		long startTime;
		TraceContext ctx;

		protected VertxSqlRedis(String sql, String dbAddress, String param, TraceContext ctx) {
			this.sql = sql;
			this.dbAddress = dbAddress;
			this.param = param;
			this.ctx = ctx;
		}
	}

	class VertxStatRedis {
		String commandName;
		long startTime;

		protected VertxStatRedis(String commandName) {
			this.commandName = commandName;
			this.startTime = DateUtil.nanoToMillis();
		}
	}

	/**
	 * Runs on the callback thread: it reattaches the saved context, calls the wrapped handler,
	 * then reports elapsed time, the SQL record and any thrown error.
	 */
	class WeaveResultHandler<T> implements Handler<AsyncResult<T>> {
		TraceContext ctx;
		VertxStatRedis vertxStatRedis;
		VertxSqlRedis vertxSqlRedis;
		Handler<AsyncResult<T>> resultHandler;

		public WeaveResultHandler(TraceContext ctx, VertxStatRedis vertxStatRedis, VertxSqlRedis vertxSqlRedis, Handler<AsyncResult<T>> handler) {
			this.ctx = ctx;
			// Suspended at wrap time so the context stays open until the callback; handle clears
			// the flag.
			if (this.ctx != null)
				ctx.suspendTraceContext();
			this.vertxStatRedis = vertxStatRedis;
			this.vertxSqlRedis = vertxSqlRedis;
			this.resultHandler = handler;
		}

		public void handle(AsyncResult<T> result) {
			Throwable thr = null;
			if (ctx != null) {
				TraceContextManager.attach(ctx);
				ctx.thread = Thread.currentThread();
			}
			try {
				// If the wrapped handler throws, the catch records the same data with the
				// Throwable and returns without rethrowing.
				resultHandler.handle(result);
			} catch (Throwable t) {
				thr = t;

				try {
					String commandName = vertxStatRedis.commandName;
					long stime = vertxStatRedis.startTime;
					long etime = System.nanoTime() / 1000000;
					// Elapsed is measured from VertxStatRedis.startTime, taken when send began.
					int elapsed = (int) (etime - stime);

					vertxStatRedisClient.endTrace(commandName, elapsed, thr);
					TxSql.sql(ctx, vertxSqlRedis.dbAddress, vertxSqlRedis.sql, vertxSqlRedis.param, elapsed, thr);
					ctx.sql = null;
					ctx.rs_async_sql = null;

					if (thr != null) {
						ctx.handleMethodErrorStack(thr);
					}

					if (ctx.isSuspended()) {
						ctx.isSuspended.set(false);
						// The transaction is ended here only when eventBusService is flagged; the
						// flag is removed first.
						if (ctx.extraFields().getBoolean("eventBusService")) {

							ctx.extraFields().remove("eventBusService");

							TxTrace.endTx(ctx, thr);
						}
					}
					TraceContextManager.detach();
				} catch (Throwable t1) {
					Logger.println("vertx-3.5.3", t1.getMessage());
				}
				return;
			}
			try {
				String commandName = vertxStatRedis.commandName;
				long stime = vertxStatRedis.startTime;
				long etime = System.nanoTime() / 1000000;
				int elapsed = (int) (etime - stime);

				vertxStatRedisClient.endTrace(commandName, elapsed, thr);

				TxSql.sql(ctx, vertxSqlRedis.dbAddress, vertxSqlRedis.sql, vertxSqlRedis.param, elapsed, thr);
				ctx.sql = null;
				ctx.rs_async_sql = null;

				if (thr != null) {
					ctx.handleMethodErrorStack(thr);
				}

				if (ctx.isSuspended()) {
					ctx.isSuspended.set(false);
					if (ctx.extraFields().getBoolean("eventBusService")) {

						ctx.extraFields().remove("eventBusService");

						TxTrace.endTx(ctx, thr);
					}
				}

				// Detaches the context from this callback thread after reporting is done.
				TraceContextManager.detach();
			} catch (Throwable t) {
				Logger.println("vertx-3.5.3", t.getMessage());
			}
		}
	}
}
