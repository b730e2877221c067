/*
 * Produces an AsyncAPI 2.6.0 YAML document for one endpoint by text substitution into one of three
 * fixed templates. generateAsyncApiYaml first quotes the caller's values, then picks a template by
 * op and replaces the three placeholders. The templates differ only in whether the channel offers
 * subscribe, publish or both.
 */
package com.sylador.web.util;

public class EndpointAsyncApiTemplate {

    /**
     * Subscribe-only template, used for any op other than all or pub, null included. The server
     * entry, the message schema (a plain string payload) and the api_key security scheme are the
     * same text in all three templates, so keeping the templates alike means editing each of them.
     */
    public static final String subEndpoint =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: ${name}\n" +
                    "  version: 1.0.0\n" +
                    "  description: ${description}\n" +
                    "\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  ${endpoint}:\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: string\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * Publish-only template, chosen when op is exactly pub; it is the subscribe template with only
     * the operation key changed.
     */
    public static final String pubEndpoint =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: ${name}\n" +
                    "  version: 1.0.0\n" +
                    "  description: ${description}\n" +
                    "\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  ${endpoint}:\n" +
                    "    publish:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: string\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * Both operations on the one channel, chosen when op is exactly all. The literal holding the
     * subscribe $ref line has no line feed of its own, but the next literal supplies one, so the
     * output lines match the other templates.
     */
    public static final String pubSubEndpoint =
            "asyncapi: 2.6.0\n" +
                    "info:\n" +
                    "  title: ${name}\n" +
                    "  version: 1.0.0\n" +
                    "  description: ${description}\n" +
                    "\n" +
                    "servers:\n" +
                    "  production:\n" +
                    "    url: cloud.broker.example\n" +
                    "    protocol: sylador\n" +
                    "    description: This is \"Kafkorama\" broker.\n" +
                    "    security:\n" +
                    "      - api_key: []\n" +
                    "\n" +
                    "channels:\n" +
                    "  ${endpoint}:\n" +
                    "    subscribe:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'" +
                    "\n" +
                    "    publish:\n" +
                    "      message:\n" +
                    "        $ref: '#/components/messages/schema'\n" +
                    "\n" +
                    "components:\n" +
                    "  messages:\n" +
                    "    schema:\n" +
                    "      payload:\n" +
                    "        type: string\n" +
                    "  securitySchemes:\n" +
                    "    api_key:\n" +
                    "      type: apiKey\n" +
                    "      in: user\n";

    /**
     * Fills ${name}, ${description} and ${endpoint} as single-quoted YAML scalars, so characters
     * like $, \, ": " or " #" in the values are read back as they are. A null name, description
     * or endpoint throws NullPointerException. Example: ("Orders", "New orders", "/orders/new",
     * "pub") yields "title: 'Orders'" and a channel key '/orders/new' with a publish operation.
     */
    public static String generateAsyncApiYaml(String name, String description, String endpoint, String op) {

        // The description is written on one YAML line, so line feeds are dropped: "a\nb"
        // becomes "ab". Only \n is matched; \r stays.
        description = description.replaceAll("\\n", "");
        // Single quotes: only a quote itself needs escaping, by doubling it
        name = "'" + name.replace("'", "''") + "'";
        // Quoting matters here because the value follows description: on the same line; unquoted,
        // text such as a: b would be read as a mapping instead of a string.
        description = "'" + description.replace("'", "''") + "'";
        // The endpoint becomes the channel key, so quoting keeps a path that contains : or # as a
        // single key string.
        endpoint = "'" + endpoint.replace("'", "''") + "'";

        // String.replace matches literally, not as a regex, so the ${...} markers need no
        // escaping. The op check is case-sensitive: ALL, sub, x or null all fall through to the
        // subscribe template.
        if ("all".equals(op)) {
            return pubSubEndpoint.replace("${name}", name).replace("${description}", description).replace("${endpoint}", endpoint);
        } else if ("pub".equals(op)) {
            return pubEndpoint.replace("${name}", name).replace("${description}", description).replace("${endpoint}", endpoint);
        } else {
            return subEndpoint.replace("${name}", name).replace("${description}", description).replace("${endpoint}", endpoint);
        }
    }


}
