package com.garmevel.peaklink;

/**
 * PeakMessage_Focus_Led_Set_v1 - RTTI: FOCUS_LED_SET
 */
public class PeakMessage_Focus_Led_Set_v1 extends PeakMessage
{
    // Message Payload Members
    private ACTIVE_FOCUS_LED_STATE led_state = ACTIVE_FOCUS_LED_STATE.values()[0];

    /**
     * PeakMessage_Focus_Led_Set_v1 constructor
     */
    public PeakMessage_Focus_Led_Set_v1()
    {
        super();
        msgId = PeakMessage.MessageId.FOCUS_LED_SET;
        // The payload is one byte: the value of led_state.
        length = 1;
        version = 1;
    }

    /**
     * PeakMessage_Focus_Led_Set_v1 constructor
     * @param led_state - ACTIVE_FOCUS_LED_STATE
     */
    public PeakMessage_Focus_Led_Set_v1(ACTIVE_FOCUS_LED_STATE led_state)
    {
        // this() runs first so msgId, length and version are set before the field.
        this();
        this.led_state = led_state;
    }

    /**
     * PeakMessage_Focus_Led_Set_v1::set_led_state
     * @param led_state - ACTIVE_FOCUS_LED_STATE
     */
    public void set_led_state(ACTIVE_FOCUS_LED_STATE led_state)
    {
        this.led_state = led_state;
    }

    /**
     * PeakMessage_Focus_Led_Set_v1::get_led_state
     * @return led_state - ACTIVE_FOCUS_LED_STATE
     */
    public ACTIVE_FOCUS_LED_STATE get_led_state()
    {
        return led_state;
    }

    /**
     * PeakMessage_Focus_Led_Set_v1::pack
     */
    @Override
    public void pack()
    {
        // Put message contents into msgPayload
        msgPayload.reset();
        // led_state must not be null here. A null from the constructor or setter throws on getVal.
        msgPayload.putUByte((short) led_state.getVal());
    }

    /**
     * PeakMessage_Focus_Led_Set_v1::unpack
     */
    @Override
    public void unpack()
    {
        // Get message contents from msgPayload
        msgPayload.reset();
        // Reads back the single byte pack writes, mapped through fromVal.
        led_state = ACTIVE_FOCUS_LED_STATE.fromVal(msgPayload.getUByte());
    }
}
