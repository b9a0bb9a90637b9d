/*
 * Joins a Vert.x cluster through Hazelcast, then renders template "default.vm" of Template "test"
 * with an empty context, overwrites it and renders it again. Each step starts only after the
 * previous future succeeds, and any failure prints its message and closes Vert.x.
 */
package ar.gob.drasara.template.sample;

import ar.gob.drasara.template.Template;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.AsyncResult;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.json.JsonObject;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

public class Main {

	public static void main(String[] args) {
		try {
			FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
			ClusterManager mgr = new HazelcastClusterManager(yamlConfig);
			VertxOptions options = new VertxOptions().setClusterManager(mgr);
			// The interval is in milliseconds, so blocked threads are checked every five minutes.
			options.setBlockedThreadCheckInterval(300000L);
			Vertx.clusteredVertx(options, (AsyncResult<Vertx> res) -> {
				if (res.succeeded()) {
					Vertx vertx = res.result();
					Template ms = new Template("test", vertx);
					try {
						ms.velocity("default.vm", new JsonObject())
								.onSuccess(s -> {
									System.out.println(s);
									ms.write("este es el nuevo template wacho".getBytes(), "default.vm")
									.onSuccess(t -> {
										ms.velocity("default.vm", new JsonObject())
										.onSuccess(v -> {
											System.out.println("RESPUESTA");
											System.out.println(v);
											vertx.close();
										}).onFailure(cause -> {
											System.out.println(cause.getMessage());
											vertx.close();
										});
									}).onFailure(cause -> {
										System.out.println(cause.getMessage());
										vertx.close();
									});
								}).onFailure(cause -> {
									System.out.println(cause.getMessage());
									vertx.close();
									
								});
					} catch (Exception e) {
						System.out.println(e);
						vertx.close();
					}
				} else {
					// Joining the cluster failed, so there is no Vertx instance to close.
					System.out.println(res.cause());
				}
			});
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

}
