/*
 * When Configuration enables it, seeds the admin's organization with demo content: a signing
 * secret, five public streaming APIs with external endpoints, and a Kafka cluster record with one
 * topic. migrate passes Flyway's connection plus the admin email, demo topic and bootstrap servers
 * to createDemoApis. That method looks up the admin by email, so it relies on the user inserted by
 * V2__Create_admin_user, which Flyway applies first because its version is lower. Every endpoint
 * path and the created topic share the same topic string. Each API's id, path prefix and test
 * token are printed to standard output.
 */
package db.migration.java;

import com.sylador.common.CommonUtils;
import com.sylador.config.Configuration;
import com.sylador.web.api.ApiService;
import com.sylador.web.common.EndpointService;
import com.sylador.web.common.KeyService;
import com.sylador.web.config.Category;
import com.sylador.web.config.CategoryService;
import com.sylador.web.config.ClusterSecretService;
import com.sylador.web.config.KafkaClusterService;
import com.sylador.web.config.TopicService;
import com.sylador.web.user.User;
import com.sylador.web.user.UserService;
import com.sylador.web.util.Defaults;
import com.sylador.web.util.EndpointsAsyncApiDemo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;

public class V3__Create_demo_apis extends BaseJavaMigration {


    @Override
    public void migrate(Context context) throws Exception {
        // When the flag is off nothing is inserted, yet Flyway still records this version as
        // applied.
        if (Configuration.createDemoApis()) {
            createDemoApis(context.getConnection(), Configuration.getAdminEmail(), Configuration.getDemoTopic(), Configuration.getDemoBootstrapServers());
        }
    }

    /**
     * Every insert goes through conn. An SQLException from any service call stops the method,
     * leaving the rows already written to whatever transaction the caller holds.
     */
    public static void createDemoApis(Connection conn, String email, String topic, String bootstrapServers) throws SQLException {
        // The email must belong to an existing user. That user's id owns every API, and its
        // organization's id and name scope the secret, the paths, the cluster and the topic.
        User user = UserService.getUserByEmail(conn, email);

        // Stores Configuration's HMAC secret for the organization under the name "Demo signing
        // key" with type "hmac".
        ClusterSecretService.create(conn, "Demo signing key", "hmac", Configuration.getHMACSecretKey(), user.organization.id);

        // The raw cast makes the result usable as List<Category>. The APIs below pick categories
        // by position, so the list needs at least six entries or get throws
        // IndexOutOfBoundsException. Which category each API receives depends on the order this
        // query returns.
        List<Category> categories = (List) CategoryService.getDistinctCategories(conn);

        // External streaming api Demo Stocks
        {

            // Each braced block keeps its locals private, so the five API blocks can repeat one
            // pattern without name clashes.
            String stocksApiSegment = "stocks";

            // The prefix joins organization name, topic and segment: organization "org1" and topic
            // "demo" give "/org1/demo/stocks".
            String stocksApiPrefix = "/" + user.organization.name + "/" + topic + "/" + stocksApiSegment;

            // The public API id is random at the default app-id length, so it differs on every
            // database this runs against. The returned long is the row key used to attach
            // endpoints.
            String stocksApiId = CommonUtils.generateRandomUuid(Defaults.DEFAULT_APPID_LENGTH);
            long idAppStocks = ApiService.insert(conn, user.id, stocksApiId, "Stock Ticker", "This streaming API provides real-time market data for a list of stocks, sourced from a simulated backend service. It offers two endpoints: one to get the available stocks, the other to get real-time data for a specific stock.", "public", categories.get(2).name, 0);

            System.out.println("Stocks API ID: " + stocksApiId);
            System.out.println("Stocks API Prefix: " + stocksApiPrefix);

            System.out.println("Stocks Key access: " + KeyService.generateTokenForApiTest(CommonUtils.createAllPermissions(stocksApiPrefix + "/*"), stocksApiId, 31556926L));

            // Endpoint paths leave out the organization name: with topic "demo" this is
            // "/demo/stocks/symbols". The create calls prepend "/" and the organization name to
            // form "/org1/demo/stocks/symbols", which falls under the token's prefix pattern.
            String stocksGetSymbolEndpoint = "/" + topic + "/" + stocksApiSegment + "/symbols";
            String stocksSymbolEndpointAWERQ = "/" + topic + "/" + stocksApiSegment + "/AWERQ";
            String stocksSymbolEndpointWERZF = "/" + topic + "/" + stocksApiSegment + "/WERZF";
            String stocksSymbolEndpointQWZAF = "/" + topic + "/" + stocksApiSegment + "/QWZAF";
            String stocksSymbolEndpointTEYDF = "/" + topic + "/" + stocksApiSegment + "/TEYDF";
            String stocksSymbolEndpointTYUII = "/" + topic + "/" + stocksApiSegment + "/TYUII";

            // Registers an external "sub" endpoint carrying the demo AsyncAPI document for the
            // symbol list. Its last two arguments are null.
            EndpointService.create(conn, "stocks", idAppStocks, "Get the symbols for stocks", stocksGetSymbolEndpoint, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosStocksGetSymbols, "/" + user.organization.name + stocksGetSymbolEndpoint, null, null);

            // The five per-symbol endpoints share one AsyncAPI document. They pass "symbols" as
            // their final argument, the same word as the last segment of the symbol-list endpoint,
            // which itself passes null there.
            EndpointService.create(conn, "AWERQ", idAppStocks, "Provides real-time stock updates for symbol AWERQ", stocksSymbolEndpointAWERQ, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosStocksSymbols, "/" + user.organization.name + stocksSymbolEndpointAWERQ, null, "symbols");
            EndpointService.create(conn, "WERZF", idAppStocks, "Provides real-time stock updates for symbol WERZF", stocksSymbolEndpointWERZF, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosStocksSymbols, "/" + user.organization.name + stocksSymbolEndpointWERZF, null, "symbols");
            EndpointService.create(conn, "QWZAF", idAppStocks, "Provides real-time stock updates for symbol QWZAF", stocksSymbolEndpointQWZAF, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosStocksSymbols, "/" + user.organization.name + stocksSymbolEndpointQWZAF, null, "symbols");
            EndpointService.create(conn, "TEYDF", idAppStocks, "Provides real-time stock updates for symbol TEYDF", stocksSymbolEndpointTEYDF, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosStocksSymbols, "/" + user.organization.name + stocksSymbolEndpointTEYDF, null, "symbols");
            EndpointService.create(conn, "TYUII", idAppStocks, "Provides real-time stock updates for symbol TYUII", stocksSymbolEndpointTYUII, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosStocksSymbols, "/" + user.organization.name + stocksSymbolEndpointTYUII, null, "symbols");
        }

        // External streaming api: Seismic data
        {
            String seismicApiSegment = "seismic";

            // Same pattern with segment "seismic": organization "org1" and topic "demo" give
            // "/org1/demo/seismic".
            String seismicApiPrefix = "/" + user.organization.name + "/" + topic + "/" + seismicApiSegment;

            String seismicApiId = CommonUtils.generateRandomUuid(Defaults.DEFAULT_APPID_LENGTH);
            // Index 5 is the highest position read from categories, and it is what sets the
            // six-entry minimum.
            long idApiSeismic = ApiService.insert(conn, user.id, seismicApiId, "Latest Earthquakes", "This streaming API delivers real-time updates on earthquakes worldwide from the Euro-Mediterranean Seismological Centre. It offers a single endpoint to get the latest earthquakes, including their location on the globe, magnitude, and depth.", "public", categories.get(5).name, 0);

            System.out.println("Seismic API ID: " + seismicApiId);
            System.out.println("Seismic API Prefix: " + seismicApiPrefix);

            System.out.println("Seismic Key access: " + KeyService.generateTokenForApiTest(CommonUtils.createAllPermissions(seismicApiPrefix + "/*"), seismicApiId, 31556926L));

            // The single endpoint is "/demo/seismic/info" for topic "demo", stored with the full
            // path "/org1/demo/seismic/info".
            String seismicInfoEndpoint = "/" + topic + "/" + seismicApiSegment + "/info";

            EndpointService.create(conn, "Seismic info", idApiSeismic, "seismic info", seismicInfoEndpoint, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosSeismic, "/" + user.organization.name + seismicInfoEndpoint, null, null);
        }

        // External streaming api: Traffic
        {
            String trafficApiSegment = "traffic";

            String trafficApiPrefix = "/" + user.organization.name + "/" + topic + "/" + trafficApiSegment;

            String trafficApiId = CommonUtils.generateRandomUuid(Defaults.DEFAULT_APPID_LENGTH);
            // Traffic and parking both take categories.get(4), so both land in the same category.
            long idApiTraffic = ApiService.insert(conn, user.id, trafficApiId, "Live Traffic", "This streaming API supplies real-time traffic details, acquired through magnetic loops or cameras. Data is sourced from data.europa.eu. At this moment, the API offers a single endpoint delivering real-time traffic data for the Brussels Region.", "public", categories.get(4).name, 0);

            System.out.println("Traffic API ID: " + trafficApiId);
            System.out.println("Traffic API Prefix: " + trafficApiPrefix);

            System.out.println("Traffic Key access: " + KeyService.generateTokenForApiTest(CommonUtils.createAllPermissions(trafficApiPrefix + "/*"), trafficApiId, 31556926L));

            // The single endpoint is "/<topic>/traffic/brussels", with the organization name
            // prepended in the stored full path.
            String trafficApiBrusselsEndpoint = "/" + topic + "/" + trafficApiSegment + "/brussels";
            EndpointService.create(conn, "Info Traffic brussels", idApiTraffic, "traffic info", trafficApiBrusselsEndpoint, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosTraffic, "/" + user.organization.name + trafficApiBrusselsEndpoint, null, null);
        }

        // External streaming api: Parking
        {
            String parkingApiSegment = "parking";

            String parkingApiPrefix = "/" + user.organization.name + "/" + topic + "/" + parkingApiSegment;

            String parkingApiId = CommonUtils.generateRandomUuid(Defaults.DEFAULT_APPID_LENGTH);
            long idApiParking = ApiService.insert(conn, user.id, parkingApiId, "Car Parking Spaces", "This streaming API supplies real-time information about the available car spaces. Data is sourced from data.europa.eu. At this moment, the API offers two endpoints delivering real-time parking data for Amsterdam and Zurich.", "public", categories.get(4).name, 0);

            System.out.println("Parking API ID: " + parkingApiId);
            System.out.println("Parking API Prefix: " + parkingApiPrefix);

            System.out.println("Parking Key access: " + KeyService.generateTokenForApiTest(CommonUtils.createAllPermissions(parkingApiPrefix + "/*"), parkingApiId, 31556926L));

            // Two endpoints hang off one API row, and both use the same parking AsyncAPI document.
            String parkingApiAmsterdamEndpoint = "/" + topic + "/" + parkingApiSegment + "/amsterdam";
            String parkingApiZurichEndpoint = "/" + topic + "/" + parkingApiSegment + "/zurich";

            EndpointService.create(conn, "Info parking Amsterdam", idApiParking, "parking info amsterdam", parkingApiAmsterdamEndpoint, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosParking, "/" + user.organization.name + parkingApiAmsterdamEndpoint, null, null);
            EndpointService.create(conn, "Info parking Zurich", idApiParking, "parking info zurich", parkingApiZurichEndpoint, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosParking, "/" + user.organization.name + parkingApiZurichEndpoint, null, null);
        }

        // External streaming api: Crypto
        {
            String cryptoCurrencyApiSegment = "cryptocurrency";

            String cryptoCurrencyApiPrefix = "/" + user.organization.name + "/" + topic + "/" + cryptoCurrencyApiSegment;

            String cryptoCurrencyApiId = CommonUtils.generateRandomUuid(Defaults.DEFAULT_APPID_LENGTH);
            // Cryptocurrency uses index 2, the same category as the stocks API.
            long idApiCryptoCurrency = ApiService.insert(conn, user.id, cryptoCurrencyApiId, "Cryptocurrency Prices", "This streaming API provides real-time data about a number of cryptocurrencies. Price data is retrieved from alternative.me. ", "public", categories.get(2).name, 0);

            System.out.println("CryptoCurrency API ID: " + cryptoCurrencyApiId);
            System.out.println("CryptoCurrency API Prefix: " + cryptoCurrencyApiPrefix);

            System.out.println("CryptoCurrency Key access: " + KeyService.generateTokenForApiTest(CommonUtils.createAllPermissions(cryptoCurrencyApiPrefix + "/*"), cryptoCurrencyApiId, 31556926L));

            // With topic "demo" this yields "/demo/cryptocurrency/rates", stored as
            // "/org1/demo/cryptocurrency/rates".
            String cryptoCurrencyApiRatesEndpoint = "/" + topic + "/" + cryptoCurrencyApiSegment + "/rates";

            EndpointService.create(conn, "Info", idApiCryptoCurrency, "cryptocurrency info", cryptoCurrencyApiRatesEndpoint, "sub", EndpointService.ENDPOINT_TYPE_EXTERNAL, EndpointsAsyncApiDemo.demosCrypto, "/" + user.organization.name + cryptoCurrencyApiRatesEndpoint, null, null);
        }

        // The cluster uuid has a fixed length of 10 rather than the app-id default used for the
        // APIs.
        String kafkaUuid = CommonUtils.generateRandomUuid(10);
        String name = "Demo Kafka Cluster";
        // Builds properties-style text in which only bootstrap.servers is active. The other lines
        // start with '#' and serve as templates for alternative security setups. The doubled
        // backslashes store a single trailing backslash as the line continuation.
        String info = "# --- Kafka Broker Connection ---\n"
            + "bootstrap.servers=" + bootstrapServers + "\n"
            + "# For multiple brokers:\n"
            + "# bootstrap.servers=broker1:9092,broker2:9092\n"
            + "\n"
            + "# --- Security (choose one) ---\n"
            + "\n"
            + "## Local / Dev\n"
            + "# security.protocol=PLAINTEXT\n"
            + "\n"
            + "## Confluent Cloud\n"
            + "# security.protocol=SASL_SSL\n"
            + "# sasl.mechanism=PLAIN\n"
            + "# sasl.jaas.config=org.apache.kafka.common.security.plain.PlainLoginModule required \\\n"
            + "#   username=\"API_KEY\" \\\n"
            + "#   password=\"API_SECRET\";\n"
            + "\n"
            + "## Azure Event Hubs\n"
            + "# security.protocol=SASL_SSL\n"
            + "# sasl.mechanism=PLAIN\n"
            + "# sasl.jaas.config=org.apache.kafka.common.security.plain.PlainLoginModule required \\\n"
            + "#   username=\"$ConnectionString\" \\\n"
            + "#   password=\"EVENT_HUBS_CONNECTION_STRING\";\n"
            + "\n"
            + "## AWS MSK\n"
            + "# security.protocol=SASL_SSL\n"
            + "# sasl.mechanism=AWS_MSK_IAM\n"
            + "# sasl.jaas.config=software.amazon.msk.auth.iam.IAMLoginModule required;\n"
            + "# sasl.client.callback.handler.class=software.amazon.msk.auth.iam.IAMClientCallbackHandler\n"
            + "\n"
            + "# --- Docs ---\n"
            + "# Confluent Cloud: https://gateway-docs.example/docs/gateway/deploy/confluent/\n"
            + "# Azure Event Hubs: https://gateway-docs.example/docs/gateway/deploy/azure/\n"
            + "# AWS MSK: https://gateway-docs.example/docs/gateway/deploy/aws/\n"
            + "# More Kafka client options: https://kafka.apache.org/documentation/\n";
        // The cluster and the topic belong to the admin's organization, like the APIs above.
        long organizationId = user.organization.id;

        // createKafkaCluster returns the id that ties the topic to this cluster.
        long kafkaClusterId = KafkaClusterService.createKafkaCluster(conn, kafkaUuid, name, info, organizationId);

        // The topic name is the same string used as the second segment of every endpoint path
        // above.
        TopicService.createTopic(conn, topic, kafkaClusterId, organizationId);
    }
}
