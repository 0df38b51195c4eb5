package org.jeecg.config.mongo;

import java.net.InetSocketAddress;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The MongoDB client and template the form parts use. The report part switches Boot's own Mongo
 * auto-configuration off, so they are made here from {@code spring.data.mongodb.uri}. MongoDB has
 * no Debian package: with {@code mongo.stand-in.enabled=true} an in-process server
 * (mongo-java-server, memory backend) on {@code mongo.stand-in.port} (0: a free port) serves them.
 */
@Configuration
// The form designer's repositories (Boot's repository auto-configuration is off, see above).
@EnableMongoRepositories(basePackages = "org.jeecg.modules.online.desform.mongo.dao")
public class MongoConfig {

    @Bean(destroyMethod = "shutdownNow")
    @ConditionalOnProperty(name = "mongo.stand-in.enabled", havingValue = "true")
    public MongoServer mongoStandIn(@Value("${mongo.stand-in.port:0}") int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    @Bean(destroyMethod = "close")
    public MongoClient mongoClient(@Value("${spring.data.mongodb.uri}") String uri, ObjectProvider<MongoServer> standIn) {
        MongoServer server = standIn.getIfAvailable();
        if (server == null) {
            return MongoClients.create(uri);
        }
        InetSocketAddress address = server.getLocalAddress();
        return MongoClients.create("mongodb://127.0.0.1:" + address.getPort());
    }

    @Bean
    public MongoTemplate mongoTemplate(MongoClient mongoClient, @Value("${spring.data.mongodb.uri}") String uri) {
        return new MongoTemplate(mongoClient, new ConnectionString(uri).getDatabase());
    }
}
