/*
 * Connects Vert.x's tracing SPI to the agent's transaction tracer and its Vert.x stat collectors.
 * receiveRequest either starts an HTTP transaction for an HTTP/1.x server request or times an
 * event-bus message, and returns a TraceData that Vert.x hands back to sendResponse, which closes
 * the transaction or the timing. sendRequest finds the current transaction through the "WTP-TXID"
 * entry in the Vert.x context and uses the extracted tags to classify the outgoing work as SQL,
 * event-bus message or HTTP call; receiveResponse then records that work. Outgoing calls attach to
 * a transaction only when receiveRequest has already stored that context entry.
 */
package valvadex.vertx4_5;

import io.vertx.core.Context;
import io.vertx.core.eventbus.impl.MessageImpl;
import io.vertx.core.eventbus.impl.codecs.StringMessageCodec;
import io.vertx.core.http.impl.Http1xServerRequest;
import io.vertx.core.http.impl.HttpRequestHead;
import io.vertx.core.http.impl.HttpResponseHead;
import io.vertx.core.spi.tracing.SpanKind;
import io.vertx.core.spi.tracing.TagExtractor;
import io.vertx.core.spi.tracing.VertxTracer;
import io.vertx.core.tracing.TracingPolicy;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxSql;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.context.vertx.VertxReceiveRequestStatCollector;
import valvadex.agent.context.vertx.VertxSendRequestStatCollector;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;

public class WeaveVertxTracer<I, O> implements VertxTracer<I, O> {
  /**
   * The tracer passed to the constructor, kept as given.
   */
  VertxTracer origin;

  /**
   * Singleton collector for inbound event-bus message timings, started in receiveRequest and ended
   * in sendResponse.
   */
  final VertxReceiveRequestStatCollector vertxReceiveRequestStat;
  /**
   * Singleton collector for outbound SQL and message timings, started in sendRequest and ended in
   * receiveResponse.
   */
  final VertxSendRequestStatCollector vertxSendRequestStat;

  /**
   * Stored in TraceContext.option to mark transactions started by this tracer; sendResponse ends a
   * transaction only when it carries TRACE_WEB.
   */
  public enum StatusVertxTrace {
    TRACE_WEB, TRACE_NONE_WEB
  }

  public WeaveVertxTracer(VertxTracer<?, ?> tracer) {
    this.origin = tracer;

    vertxReceiveRequestStat = VertxReceiveRequestStatCollector.getInstance();
    vertxSendRequestStat = VertxSendRequestStatCollector.getInstance();
  }

  /**
   * Receive a request, the tracer can optionally handle this request. A trace can
   * be returned
   * or null if for some reason (and should be ignored by the transport and other
   * tracer methods).
   *
   * @param context      the receiver context
   * @param kind         the kind of tracing operation: RPC or REQUEST
   * @param policy       the tracing policy
   * @param request      the request
   * @param operation    the operation
   * @param headers      the headers
   * @param tagExtractor the tag extractor of request
   */

  @Override
  public <R> I receiveRequest(Context context, SpanKind kind, TracingPolicy policy, R request, String operation,
      Iterable<Map.Entry<String, String>> headers, TagExtractor<R> tagExtractor) {
    // TraceData carries state from this call to sendResponse; stime is the start used for the
    // message stat's elapsed time.
    TraceData traceData = new TraceData();
    traceData.stime = DateUtil.nanoToMillis();
    try {
      // Prepare for all tracer.
      if (tagExtractor != null) {
        // The extracted map replaces the step's tags, and later lookups such as
        // "message_bus.destination" read from it.
        traceData.step.tags = tagExtractor.extract(request);
      }

      if (request instanceof Http1xServerRequest) {
        Http1xServerRequest req = (Http1xServerRequest) request;
        // When the context already holds a txid, no transaction is started and control falls
        // through to return null. A null is also returned when startHttpTx yields no context.
        String txidStr = context.get("WTP-TXID");
        if (txidStr == null) {
          Request reqW = new RequestW(req);
          Response resW = new ResponseW(req.response());

          TraceContext wCtx = TxTrace.startHttpTx(reqW, resW);

          if (wCtx != null) {
            wCtx.option = StatusVertxTrace.TRACE_WEB;

            // The txid is stored as a string on the request's context so that sendRequest calls on
            // the same context can find and attach the transaction.
            req.context().put("WTP-TXID", String.valueOf(wCtx.txid));
            traceData.ctx = wCtx;
            traceData.status = TraceData.Status.TRACE_WEB;
            // stime is taken again after the transaction has been started.
            traceData.stime = DateUtil.nanoToMillis();
            return (I) traceData;
          }
        }
      } else {

        // Only the first header entry is copied into the context. Each iterator() call starts a
        // new iterator, so next() returns that same first entry.
        if (headers.iterator().hasNext()) {
          Map.Entry<String, String> entry = headers.iterator().next();
          context.put(entry.getKey(), entry.getValue());
        }
        // Apart from web requests, only event bus messages are traced.
        if (!(request instanceof MessageImpl)) {
          // A null payload makes sendResponse skip all work for this request.
          return null;
        }
        // Event bus message
        String txidStr = context.get("WTP-TXID");
        TraceContext ctx = null;
        if(txidStr != null) {
          ctx = TraceContextManager.getContext(CastUtil.clong(txidStr));
        }
        // The returned TraceData has neither a ctx nor a status, so sendResponse records nothing
        // for it.
        if(ctx != null) {// Skip when a web transaction is already being traced.
          return (I) traceData;
        }

        // Trace Message Data
        String name = traceData.step.tags.get("message_bus.destination");
        if(name != null) {
          traceData.vertxStat.name = name;
          traceData.vertxStat.traceVertxStat = true;
          traceData.status = TraceData.Status.MESSAGE;
          // Paired with endTrace in sendResponse under the same destination name.
          vertxReceiveRequestStat.startTrace(name, DateUtil.nanoToMillis());
        }
        return (I) traceData;
      }
    }catch(Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  @Override
  public <R> void sendResponse(Context context, R response, I payload, Throwable failure,
      TagExtractor<R> tagExtractor) {
    // A null or foreign payload, such as the null returned for untraced requests, is ignored.
    if (payload instanceof TraceData) {
      TraceData traceData = (TraceData) payload;

      TraceContext ctx = traceData.ctx;
      if (ctx != null) {
        // Attaching makes the transaction current on this thread before it is traced and ended.
        TraceContextManager.attach(ctx);
        if (ctx.option == StatusVertxTrace.TRACE_WEB && traceData.status == TraceData.Status.TRACE_WEB) {
          if(traceData.step != null && WeaveConf.trace_vertx_message_step_enabled) {
            TxMessage.trace(ctx, "Message", traceData.step.tags.toString());
          }
          if(tagExtractor != null) {
            // Only the first tag is inspected. If its name ends in "code", its value becomes the
            // transaction status; for example, a tag "http.status_code" with the value "404" sets
            // status 404.
            if(tagExtractor.name(response, 0).endsWith("code") == true) {
              ctx.status =  CastUtil.cint(tagExtractor.value(response, 0));
            }
          }
          TxTrace.endHttpTx(ctx, failure);
          // Removing the key lets a later request on this context start a new transaction, because
          // receiveRequest returns null while the key is present.
          context.remove("WTP-TXID");
          return;
        }
      }
      //Message Trace Data
      if(traceData.status == TraceData.Status.MESSAGE) {
        if(traceData.vertxStat.traceVertxStat) {
          String name =traceData.vertxStat.name;
          // Elapsed milliseconds are measured from the stime set in receiveRequest and narrowed to
          // int.
          int traceElapsed = (int) (DateUtil.nanoToMillis() - traceData.stime);
          vertxReceiveRequestStat.endTrace(name, traceElapsed, failure);
        }
      }
    }

  }

  /**
   * Shared budget of SendRequest error logs; each logged failure decrements it, so at most 30 are
   * printed across all instances.
   */
  static int errLogCount = 30;

  /**
   * Send a request, the tracer can optionally handle the response. A trace can be
   * returned or null
   * if for some reason (and should be ignored by the transport and other tracer
   * methods).
   *
   * @param context      the receiver context
   * @param kind         the kind of tracing operation: RPC or REQUEST
   * @param policy       the tracing policy
   * @param request      the request
   * @param operation    the operation
   * @param headers      the headers
   * @param tagExtractor the tag extractor of request
   */

  @Override
  public <R> O sendRequest(Context context, SpanKind kind, TracingPolicy policy, R request, String operation,
      BiConsumer<String, String> headers, TagExtractor<R> tagExtractor) {
    // Carry the incoming context over into TraceData.

    try {
      TraceContext ctx = null;

      TraceData traceData = new TraceData();
      traceData.stime = DateUtil.nanoToMillis();

      // The context is null-checked here, so a request made outside any Vert.x context still gets
      // a TraceData without a transaction.
      if (context != null) {
        String txidStr = context.get("WTP-TXID");
        if (txidStr != null) {
          ctx = TraceContextManager.getContext(CastUtil.clong(txidStr));

          if (ctx != null) {
            TraceContextManager.attach(ctx);
            // The current thread is recorded on the transaction, which may have been started on
            // another thread.
            ctx.thread = Thread.currentThread();

            traceData.ctx = ctx;

            context.put("WTP-TXID", txidStr);
          }
        }
      }
      //Trace Sql, Message Data
      if (tagExtractor != null) {
        traceData.step.tags = tagExtractor.extract(request);
        // A "db.type" tag marks SQL. The later MessageImpl and HttpRequestHead branches can
        // overwrite the status, so the last matching branch decides how receiveResponse records
        // the call.
        if (traceData.step.tags.get("db.type") != null) { //sql
          traceData.status = TraceData.Status.SQL;
          traceData.step.stime = DateUtil.nanoToMillis();
          String name = traceData.step.tags.get("db.type");
          traceData.vertxStat.name = name;
          traceData.vertxStat.traceVertxStat = true;
          // The stat is keyed by the database type string and ended in receiveResponse.
          vertxSendRequestStat.startTrace(name, DateUtil.nanoToMillis());
        }
        if (request instanceof MessageImpl) {
          if (traceData.step.tags.get("message_bus.operation") != null) { //message
            traceData.status = TraceData.Status.MESSAGE;
            traceData.step.stime = DateUtil.nanoToMillis();

            String name = traceData.step.tags.get("message_bus.destination");
            traceData.vertxStat.name = name;
            traceData.vertxStat.traceVertxStat = true;
            vertxSendRequestStat.startTrace(name, DateUtil.nanoToMillis());
          }
          MessageImpl req = (MessageImpl) request;
          // The body is kept only for string-codec messages; receiveResponse copies it into the
          // tags under "body".
          if(req.codec() instanceof StringMessageCodec) {
            String body = req.body() == null ? null : req.body().toString();
            traceData.step.data = body;
          }
          if (traceData.ctx != null) {
            // The txid travels in the message headers so that the receiving side can be linked to
            // this transaction.
            req.headers().add("WTP-TXID", String.valueOf(traceData.ctx.txid));
          }
        }
        if (request instanceof HttpRequestHead) {
          if (traceData.step.tags.get("http.url") != null) {

            traceData.status = TraceData.Status.CALL;
            traceData.step.stime = DateUtil.nanoToMillis();

            String httpUrl = traceData.step.tags.get("http.url");

            HttpCallSpec spec = new HttpCallSpec();
            spec.driver = "Vertx WebClient";
            try {
              // java.net.URL returns -1 from getPort when the URL has no explicit port, and that
              // value goes into the spec as it is.
              URL url = new URL(httpUrl);

              spec.host = url.getHost();
              spec.port = url.getPort();
              spec.url = url.getPath();
              HttpcContext httpcContext = TxHttpC.startHttpCall(spec);
              // The call context is linked to the attached transaction, which is null when the
              // context carried no txid; step.data holding it tells receiveResponse to end the
              // call through endHttpc.
              httpcContext.context = ctx;
              traceData.step.data = httpcContext;
            } catch (MalformedURLException e) {
              Logger.println("VertTracer", e);
            }
          }

          try {
            //Transfer
            if (ctx != null && ConfMTrace.mtrace_enabled) {
              Map<String, String> newHeader = new HashMap<>();

              $transfer(ctx, newHeader);

              Iterator<Map.Entry<String, String>> e = newHeader.entrySet().iterator();

              while (e.hasNext()) {
                Map.Entry<String, String> entry = e.next();
                headers.accept(entry.getKey(), entry.getValue());
              }
              return (O) traceData;
            }
          } catch (Throwable t) {
            // Logging is limited by Logger.checkOk and by the remaining errLogCount.
            if (Logger.checkOk("VertxTracer", 10)) {
              if (errLogCount > 0) {
                Logger.println("SendRequest", t);
                errLogCount--;
              }
            }
          }
        }
      }
      return (O) traceData;
    }catch(Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  @Override
  public <R> void receiveResponse(Context context, R response, O payload, Throwable failure,
      TagExtractor<R> tagExtractor) {
    if (payload instanceof TraceData) {
      TraceData traceData = (TraceData) payload;

      TraceContext ctx = traceData.ctx;
      if (ctx != null) {
        TraceContextManager.attach(ctx);
      }
      //Trace Sql, Message, Http Call Data
      if (traceData.status == TraceData.Status.SQL) {
        // The "db.type" value is reread here to build the host string.
        String dbType = traceData.step.tags.get("db.type");

        // The SQL client tags the server as "host:port" under peer.address.
        String dbhost = traceData.step.tags.get("peer.address");
        if (dbType != null && dbType.length() > 0) {
          dbhost = dbType + "://" + dbhost;
        }
        String sql = traceData.step.tags.get("db.statement");
        if (traceData.vertxStat.traceVertxStat) {
          String name = traceData.vertxStat.name;
          // The stat's elapsed time starts at the TraceData's creation, while the SQL step's time
          // below starts at step.stime, set once the SQL tag was found.
          int traceElapsed = (int) (DateUtil.nanoToMillis() - traceData.stime);
          vertxSendRequestStat.endTrace(name, traceElapsed, failure);
        }

        if (ctx != null) {
          if(WeaveConf.trace_vertx_message_step_enabled) {
            TxMessage.trace(ctx,"Message", traceData.step.tags.toString());
          }

          int elapsed = (int) (DateUtil.nanoToMillis() - traceData.step.stime);
          TxSql.sql(ctx, dbhost, sql, null, elapsed, failure);
        }
      } else if (traceData.status == TraceData.Status.MESSAGE) {
        // For message steps, step.data holds the string body captured in sendRequest, if any.
        if (traceData.step.data != null) {
          String body = traceData.step.data.toString();
          traceData.step.tags.put("body", body);
        }
        if (traceData.vertxStat.traceVertxStat) {
          int traceElapsed = (int) (DateUtil.nanoToMillis() - traceData.stime);
          String name = traceData.vertxStat.name;
          vertxSendRequestStat.endTrace(name, traceElapsed, failure);
        }

        if (ctx != null) {
          if(WeaveConf.trace_vertx_message_step_enabled) {
            TxMessage.trace(ctx, "Message", traceData.step.tags.toString());
          }
        }
      } else if (traceData.status == TraceData.Status.CALL) {
        // Without an HttpResponseHead, for example when the call failed, the status is reported as
        // 200.
        String statusCode = "200";
        String statusMessage = null;
        int status = 200;

        if (response instanceof HttpResponseHead) {
          HttpResponseHead httpResponse = (HttpResponseHead) response;
          status = httpResponse.statusCode();
          if (httpResponse.statusMessage != null && httpResponse.statusMessage.length() > 0) {
            statusMessage = httpResponse.statusMessage;
          }
        }

        String httpUrl = traceData.step.tags.get("http.url");
        String httpMethod = traceData.step.tags.get("http.method");
        int elapsed = (int) (DateUtil.nanoToMillis() - traceData.step.stime);

        // step.data is set only when sendRequest parsed the URL and started the call. Otherwise
        // the call is recorded afterwards with a single trace call.
        if (traceData.step.data != null) {
          if(traceData.step != null && traceData.step.data != null && ctx != null) {
            if(WeaveConf.trace_vertx_message_step_enabled) {
            TxMessage.trace(ctx,"Message", traceData.step.tags.toString());
            }
          }
          HttpcContext httpcContext = (HttpcContext) traceData.step.data;

          TxHttpC.endHttpc(httpcContext, status, statusMessage, failure);

        } else {
          try {
            URL url = new URL(httpUrl);
            String host = url.getHost();
            int port = url.getPort();
            String path = url.getPath();
            TxHttpC.trace(ctx, host, port, path, elapsed, status, statusMessage, failure);
          } catch (MalformedURLException e) {
            Logger.println("VertxTracer", e);
            // When the URL cannot be parsed, port 80 is reported and the raw URL is used as the
            // path.
            TxHttpC.trace(ctx, null, 80, httpUrl, elapsed, status, statusMessage, failure);
          }
        }
      }
    }
  }

  @Override
  public void close() {
    // Detaches whatever transaction is current on the closing thread.
    TraceContextManager.detach();
  }
  /**
   * Writes the multi-trace headers for an outgoing call into the given map and returns the caller
   * step id, or 0 when no caller header was added or an error occurred.
   */
  private long $transfer(TraceContext ctx, Map<String, String> headers) {
    long stepId = 0;
    try {
      // The POID header is always attempted first. A failure here skips the remaining headers, and
      // the error is logged.
      headers.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

      if (ConfMTrace.stat_mtrace_enabled) {
        headers.put(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
      }
      if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
        // A fresh caller step id is taken only when the transaction has a non-zero mtid, and it is
        // embedded in the caller header.
        stepId = TraceContext.getNextCallerStepId();
        headers.put(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
      }
    } catch (Throwable e) {
      Logger.println("VertxTracer", 10, "transfer: " + e);
    }
    return stepId;
  }

  /**
   * Builds a three-element list and returns without using it.
   */
  public static void main(String[] args) {
    List<Long> longList = new ArrayList<>();
    longList.add(1L);
    longList.add(2L);
    longList.add(3L);
  }

  /**
   * Joins the values with commas and no spaces, e.g. [1, 2, 3] gives "1,2,3". An empty list gives
   * "" because c is -1 and the loop never runs.
   */
  public static String toString(List<Long> longList) {
    StringBuilder sb = new StringBuilder();
    int c = longList.size() - 1;
    for (int i = 0; i < longList.size(); i++) {
      sb.append(longList.get(i));
      if (i < c)
        sb.append(",");
    }
    return sb.toString();
  }

}
