package qnext.xml.message;

import qnext.protocol.response.SetUserValuesResponse;

/**
 * Adds only the default SetUserValuesResponse target. Parsing and writing come from StatusElement.
 */
final class StatusHandler extends StatusElement
{
    public StatusHandler(int version)
    {
        this(new SetUserValuesResponse(), version);
    }

    public StatusHandler(SetUserValuesResponse response, int version)
    {
        super(version, response);
    }        
}
