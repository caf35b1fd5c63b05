/*
 * Base for SOAP request builders: it holds the command and the tag of the answer element that
 * SoapClient.parseResponse returns, while subclasses add parameters and build the message.
 */
package uk.co.galnorio.thermalib;

abstract class SoapRequestBuilder {

    private final String command;
    private final String responseTag;

    SoapRequestBuilder(String command, String responseTag) {
        this.command = command;
        this.responseTag = responseTag;
    }

    abstract SoapRequestBuilder addParameter(String key, Object value);

    abstract Object build();

    String getCommand() {
        return command;
    }

    String getResponseTag() {
        return responseTag;
    }
}
