/*
 * Starts a clustered Vert.x instance with a Hazelcast cluster manager configured from
 * cluster.yaml, then deploys a VelocityVerticle once joining succeeds.
 */
package ar.gob.drasara.template;

import com.hazelcast.config.FileSystemYamlConfig;

import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.spi.cluster.ClusterManager;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;

public class Main {
    public static void main(String[] args) {
        try {
            FileSystemYamlConfig yamlConfig = new FileSystemYamlConfig("cluster.yaml");
            ClusterManager mgr = new HazelcastClusterManager(yamlConfig);
            VertxOptions options = new VertxOptions().setClusterManager(mgr);
            // The value is in milliseconds, so blocked threads are checked every two minutes.
            options.setBlockedThreadCheckInterval(120000);
            Vertx.clusteredVertx(options, res -> {
                if (res.succeeded()) {
                    Vertx vertx = res.result();
                    vertx.deployVerticle(new VelocityVerticle());
                } else {
                    // failed!
                    System.out.println(res.cause());
                }
            });


        } catch (Exception e) {
            // Synchronous errors, such as a missing cluster.yaml, land here, while clustering
            // failures arrive in the handler above.
            System.out.println(e.getMessage());
        }
    }
}
