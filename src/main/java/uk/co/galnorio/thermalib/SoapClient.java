package uk.co.galnorio.thermalib;

import java.util.List;

/**
 * Client of the cloud service's SOAP interface: builds requests and reads the answers.
 */
abstract class SoapClient {

    LogLevel logLevel = LogLevel.NONE;

    abstract SoapRequestBuilder newRequest(String command, String responseTag);

    /**
     * Sends the request; returns the answer element named by its response tag.
     */
    abstract Object parseResponse(SoapRequestBuilder request) throws CloudException;

    abstract int countChildNodes(Object element);

    abstract List<DeviceEntry> decodeDeviceList(Object document);

    public abstract String getTagText(Object element, String tagName);

    abstract List<String> getTagTexts(Object element, String tagName);
}
