/*
 * Starts a clustered Vert.x node with a Hazelcast cluster config read from cluster.yaml, then
 * deploys one FileCloudVerticle with no config, so it reads filecloud.json.
 */
package ar.gob.drasara.filecloud;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

import java.io.FileNotFoundException;

public class Main {
		
	public static void main(String[] args) throws FileNotFoundException {
		FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
		ClusterManager mgr = new HazelcastClusterManager(yamlConfig);

		VertxOptions options = new VertxOptions().setClusterManager(mgr);
		// Raises the blocked-thread check interval to 120000 ms.
		options.setBlockedThreadCheckInterval(120000);
		Vertx.clusteredVertx(options, res -> {
			if (res.succeeded()) {
				Vertx vertx = res.result();
				vertx.deployVerticle(new FileCloudVerticle());
			} else {
				System.out.println(res.cause());
			}
		});

	}
}
