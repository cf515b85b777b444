package io.vertx.core.impl;

import io.vertx.core.VertxOptions;
import io.vertx.core.spi.ExecutorServiceFactory;
import io.vertx.core.spi.VertxThreadFactory;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.core.spi.cluster.NodeSelector;
import io.vertx.core.spi.file.FileResolver;
import io.vertx.core.spi.metrics.VertxMetrics;
import io.vertx.core.spi.tracing.VertxTracer;
import io.vertx.core.spi.transport.Transport;
import valvadex.agent.api.weaving.Weaving;
import valvadex.vertx4_5.WeaveVertxTracer;

@Weaving
public class VertxImpl {
	private VertxTracer tracer;

	VertxImpl(VertxOptions options, ClusterManager clusterManager, NodeSelector nodeSelector, VertxMetrics metrics, VertxTracer<?, ?> tracer, Transport transport, FileResolver fileResolver, VertxThreadFactory threadFactory, ExecutorServiceFactory executorServiceFactory) {
		// Wraps the tracer held at this point, so the tracer callbacks of this instance go through
		// WeaveVertxTracer.
		this.tracer = new WeaveVertxTracer(this.tracer);
	}
}
