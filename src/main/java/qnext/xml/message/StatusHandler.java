package qnext.xml.message;

import qnext.protocol.response.SetUserValuesResponse;

/**
 * Adds only the default SetUserValuesResponse target. Parsing and writing come from AbstractDataElement.
 */
final class StatusHandler extends AbstractDataElement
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
