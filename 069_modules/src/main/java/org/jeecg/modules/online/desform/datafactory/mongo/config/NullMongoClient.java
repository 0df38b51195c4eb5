/*
 * Implements the MongoDB driver's MongoClient interface without any server connection. Nearly
 * every query, session, change-stream and bulk-write method returns null, and close and
 * appendMetadata do nothing. getDatabase hands back one shared NullMongoDatabase for any name, so
 * code that only needs a database handle can run without a MongoDB deployment.
 */
package org.jeecg.modules.online.desform.datafactory.mongo.config;

import com.mongodb.ClientBulkWriteException;
import com.mongodb.ClientSessionOptions;
import com.mongodb.MongoDriverInformation;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCluster;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.bulk.ClientBulkWriteOptions;
import com.mongodb.client.model.bulk.ClientBulkWriteResult;
import com.mongodb.client.model.bulk.ClientNamespacedWriteModel;
import com.mongodb.connection.ClusterDescription;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

/**
 * mongo client 的空实现，方法基本都返回空值
 *
 */
public class NullMongoClient implements MongoClient {
	/**
	 * Created once per client and returned by every getDatabase call.
	 */
	MongoDatabase database = new NullMongoDatabase();
	/**
	 * Returns null rather than a default registry, so callers that read settings from this client
	 * must handle null.
	 */
	@Override
	public CodecRegistry getCodecRegistry() {
		return null;
	}

	@Override
	public ReadPreference getReadPreference() {
		return null;
	}

	@Override
	public WriteConcern getWriteConcern() {
		return null;
	}

	@Override
	public ReadConcern getReadConcern() {
		return null;
	}

	/**
	 * Returns 0 for any unit.
	 */
	@Override
	public Long getTimeout(TimeUnit timeUnit) {
		return 0L;
	}

	/**
	 * Each with-method returns null instead of a reconfigured cluster, so a chained call on the
	 * result throws NullPointerException.
	 */
	@Override
	public MongoCluster withCodecRegistry(CodecRegistry codecRegistry) {
		return null;
	}

	@Override
	public MongoCluster withReadPreference(ReadPreference readPreference) {
		return null;
	}

	@Override
	public MongoCluster withWriteConcern(WriteConcern writeConcern) {
		return null;
	}

	@Override
	public MongoCluster withReadConcern(ReadConcern readConcern) {
		return null;
	}

	@Override
	public MongoCluster withTimeout(long l, TimeUnit timeUnit) {
		return null;
	}

	/**
	 * The name is ignored: getDatabase("a") and getDatabase("b") return the same object.
	 */
	@Override
	public MongoDatabase getDatabase(String databaseName) {
		return database;
	}

	/**
	 * No session is created; the null result reaches callers of both startSession overloads.
	 */
	@Override
	public ClientSession startSession() {
		return null;
	}

	/**
	 * The options are ignored.
	 */
	@Override
	public ClientSession startSession(ClientSessionOptions clientSessionOptions) {
		return startSession();
	}

	/**
	 * There is nothing to release, so close may be called any number of times.
	 */
	@Override
	public void close() {

	}

	/**
	 * Returns null rather than an empty iterable, so iterating the result throws
	 * NullPointerException.
	 */
	@Override
	public MongoIterable<String> listDatabaseNames() {
		return null;
	}

	@Override
	public MongoIterable<String> listDatabaseNames(ClientSession clientSession) {
		return null;
	}

	@Override
	public ListDatabasesIterable<Document> listDatabases() {
		return null;
	}

	@Override
	public ListDatabasesIterable<Document> listDatabases(ClientSession clientSession) {
		return null;
	}

	@Override
	public <TResult> ListDatabasesIterable<TResult> listDatabases(Class<TResult> aClass) {
		return null;
	}

	@Override
	public <TResult> ListDatabasesIterable<TResult> listDatabases(ClientSession clientSession, Class<TResult> aClass) {
		return null;
	}

	/**
	 * No change stream is opened; every watch overload returns null.
	 */
	@Override
	public ChangeStreamIterable<Document> watch() {
		return null;
	}

	@Override
	public <TResult> ChangeStreamIterable<TResult> watch(Class<TResult> aClass) {
		return null;
	}

	@Override
	public ChangeStreamIterable<Document> watch(List<? extends Bson> list) {
		return null;
	}

	@Override
	public <TResult> ChangeStreamIterable<TResult> watch(List<? extends Bson> list, Class<TResult> aClass) {
		return null;
	}

	@Override
	public ChangeStreamIterable<Document> watch(ClientSession clientSession) {
		return null;
	}

	@Override
	public <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession, Class<TResult> aClass) {
		return null;
	}

	@Override
	public ChangeStreamIterable<Document> watch(ClientSession clientSession, List<? extends Bson> list) {
		return null;
	}

	@Override
	public <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession, List<? extends Bson> list, Class<TResult> aClass) {
		return null;
	}

	/**
	 * Performs no writes and returns null; the declared ClientBulkWriteException is never thrown.
	 */
	@Override
	public ClientBulkWriteResult bulkWrite(List<? extends ClientNamespacedWriteModel> list) throws ClientBulkWriteException {
		return null;
	}

	@Override
	public ClientBulkWriteResult bulkWrite(List<? extends ClientNamespacedWriteModel> list, ClientBulkWriteOptions clientBulkWriteOptions) throws ClientBulkWriteException {
		return null;
	}

	@Override
	public ClientBulkWriteResult bulkWrite(ClientSession clientSession, List<? extends ClientNamespacedWriteModel> list) throws ClientBulkWriteException {
		return null;
	}

	@Override
	public ClientBulkWriteResult bulkWrite(ClientSession clientSession, List<? extends ClientNamespacedWriteModel> list, ClientBulkWriteOptions clientBulkWriteOptions) throws ClientBulkWriteException {
		return null;
	}

	/**
	 * No cluster is described, so null is returned.
	 */
	@Override
	public ClusterDescription getClusterDescription() {
		return null;
	}

	/**
	 * The driver information is discarded.
	 */
	@Override
	public void appendMetadata(MongoDriverInformation mongoDriverInformation) {

	}
}
