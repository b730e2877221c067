/*
 * Holds fixed AsyncAPI 2.6.0 YAML documents for the demo streams. Each is a complete spec with one
 * subscribe-only channel and an object or array payload schema. Unlike the templates filled by
 * generateAsyncApiYaml, they contain no ${...} placeholders, so nothing needs filling in. All of
 * them share the same server entry and api_key security scheme, and they differ in description,
 * channel path and payload properties.
 */
package com.sylador.web.util;

/**
 * Every field repeats the whole server block: url, protocol and server description text, so a
 * change to the broker entry means editing each of the seven strings. Here servers: follows the
 * description with no blank line, unlike the templates; YAML ignores blank lines at that point, so
 * the parse is the same.
 */
public class EndpointsAsyncApiDemo {

    /**
     * The description is a double-quoted scalar whose closing quote sits on the next line, because
     * the literal line feed comes before it; YAML allows that break inside the quotes and folds
     * it. Property keys such as Datetime(UTC), lat* and Depth(Km) are plain scalars, which works
     * because none contains a colon followed by a space. The title is Info in every demo, so the
     * channel path is what tells the demos apart.
     */
    public static String demosSeismic =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: Info\n" +
                    "  version: 1.0.0\n" +
                    "  description: \"This streaming API delivers real-time updates on earthquakes worldwide from the Euro-Mediterranean Seismological Centre.\n" +
                    "\"\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama Hub\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  /sylador/demo/seismic/info:\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: object\n" +
                    "        properties:\n" +
                    "          Datetime(UTC):\n" +
                    "            type: string\n" +
                    "            format: date-time\n" +
                    "          Region:\n" +
                    "            type: string\n" +
                    "          lat*:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          long*:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          Depth(Km):\n" +
                    "            type: number\n" +
                    "            format: float\n" +
                    "          Mag:\n" +
                    "            type: number\n" +
                    "            format: float\n" +
                    "\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * The payload mixes types: count is a 32-bit integer, speed and occupancy are doubles, and
     * startTime and endTime are date-time strings. The channel path is fixed, with no (city)
     * segment like the parking and bikes demos.
     */
    public static String demosTraffic =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: Info\n" +
                    "  version: 1.0.0\n" +
                    "  description: \"This streaming API supplies real-time traffic details, acquired through magnetic loops or cameras.\n" +
                    "\"\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama Hub\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  /sylador/demo/traffic/brussels:\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: object\n" +
                    "        properties:\n" +
                    "          traverseName:\n" +
                    "            type: string\n" +
                    "          count:\n" +
                    "            type: integer\n" +
                    "            format: int32\n" +
                    "          speed:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          occupancy:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          startTime:\n" +
                    "            type: string\n" +
                    "            format: date-time\n" +
                    "          endTime:\n" +
                    "            type: string\n" +
                    "            format: date-time\n" +
                    "\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * The channel key ends in the literal text (city), and nothing in this class substitutes it.
     * Every payload property, the free counts and capacities included, is typed string, so a
     * schema check accepts those numbers only when they are sent as text.
     */
    public static String demosParking =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: Info\n" +
                    "  version: 1.0.0\n" +
                    "  description: \"This streaming API supplies real-time information about the available car spaces\n" +
                    "\"\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama Hub\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  /sylador/demo/parking/(city):\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: object\n" +
                    "        properties:\n" +
                    "          name:\n" +
                    "            type: string\n" +
                    "          state:\n" +
                    "            type: string\n" +
                    "          freeShort:\n" +
                    "            type: string\n" +
                    "          freeLong:\n" +
                    "            type: string\n" +
                    "          shortCapacity:\n" +
                    "            type: string\n" +
                    "          longCapacity:\n" +
                    "            type: string\n" +
                    "\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * Prices sit under separate keys per currency, USD_price and EUR_price, both doubles, while
     * name and symbol are strings. The channel is one fixed path, unlike the (city) and (symbol)
     * demos.
     */
    public static String demosCrypto =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: Info\n" +
                    "  version: 1.0.0\n" +
                    "  description: \"This streaming API provides real-time data about a number of cryptocurrencies\n" +
                    "\"\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama Hub\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  /sylador/demo/cryptocurrency/rates:\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: object\n" +
                    "        properties:\n" +
                    "          name:\n" +
                    "            type: string\n" +
                    "          symbol:\n" +
                    "            type: string\n" +
                    "          USD_price:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          EUR_price:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * Largest payload of the set. Bike and stand counts are 32-bit integers, coordinates reuse the
     * lat* and long* keys of the seismic demo as doubles, and status, address and payTerminal are
     * strings. The channel ends in the same literal (city) segment as the parking demo.
     */
    public static String demosBikes =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: Info\n" +
                    "  version: 1.0.0\n" +
                    "  description: \"This streaming API provides real-time data on the availability of bikes in a number of cities across various countries.\n" +
                    "\"\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama Hub\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  /sylador/demo/jcdecauxbikes/(city):\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: object\n" +
                    "        properties:\n" +
                    "          name:\n" +
                    "            type: string\n" +
                    "          availableBikeStands:\n" +
                    "            type: integer\n" +
                    "            format: int32\n" +
                    "          availableBikes:\n" +
                    "            type: integer\n" +
                    "            format: int32\n" +
                    "          status:\n" +
                    "            type: string\n" +
                    "          address:\n" +
                    "            type: string\n" +
                    "          lat*:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          long*:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          payTerminal:\n" +
                    "            type: string\n" +
                    "\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * The only demo whose payload is an array of strings rather than an object. It shares its
     * description with demosStocksSymbols; that description names two endpoints, and this field
     * covers the one that lists the available stocks, at the fixed GET_SYMBOLS segment.
     */
    public static String demosStocksGetSymbols =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: Info\n" +
                    "  version: 1.0.0\n" +
                    "  description: \"This streaming API provides real-time market data for a list of stocks, sourced from a simulated backend service. It offers two endpoints: one to get the available stocks, the other to get real-time data for a specific stock.\n" +
                    "\"\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama Hub\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  /sylador/demo/stocks/GET_SYMBOLS:\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: array\n" +
                    "        items:\n" +
                    "          type: string\n" +
                    "\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * Second stock endpoint: the channel ends in the literal (symbol), and each message is an
     * object with PRICE and CHANGE as doubles and TIME as a date-time string. These keys are upper
     * case, unlike the other demos, and YAML keys are case-sensitive.
     */
    public static String demosStocksSymbols =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: Info\n" +
                    "  version: 1.0.0\n" +
                    "  description: \"This streaming API provides real-time market data for a list of stocks, sourced from a simulated backend service. It offers two endpoints: one to get the available stocks, the other to get real-time data for a specific stock.\n" +
                    "\"\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama Hub\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  /sylador/demo/stocks/(symbol):\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: object\n" +
                    "        properties:\n" +
                    "          PRICE:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          CHANGE:\n" +
                    "            type: number\n" +
                    "            format: double\n" +
                    "          TIME:\n" +
                    "            type: string\n" +
                    "            format: date-time\n" +
                    "\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";
}
