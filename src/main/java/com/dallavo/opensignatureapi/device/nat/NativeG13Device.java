/*
 * Adapts the G12 button setup to a model with extra next, previous and rotate buttons.
 * configureMode replaces the parent's version entirely, without calling it and without falling
 * through between cases, while polling and setButtonState are inherited unchanged. As in the
 * parent, a status other than 1 from nativeBase is only logged.
 */
package com.dallavo.opensignatureapi.device.nat;

import com.dallavo.opensignatureapi.device.SoSigningDevice;

import java.io.IOException;

import dallevo.HidDevice;

public class NativeG13Device extends NativeG12Device {

    public NativeG13Device(HidDevice hidDevice) {
        super(hidDevice);
    }

    /**
     * Unlike the parent, Signing here only hides the next, previous and rotate buttons and does
     * not set accept, repeat or cancel; modes with no case change nothing.
     */
    public void configureMode(Mode mode) throws IOException {
        switch (mode) {
            case Signing: {
                byte ret = nativeBase.setButtonConfiguration(Button.NextSignature, ButtonState.Hidden);
                if (ret != 1) SoSigningDevice.log.severe("couldn't set next button configuration");

                ret = nativeBase.setButtonConfiguration(Button.PreviousSignature, ButtonState.Hidden);
                if (ret != 1) SoSigningDevice.log.severe("couldn't set prev button configuration");

                ret = nativeBase.setButtonConfiguration(Button.RotateSignature, ButtonState.Hidden);
                if (ret != 1) SoSigningDevice.log.severe("couldn't set rotate 90 button configuration");

                break;
            }
            // Same rule as the parent: start signing is active only when a start-signing callback
            // is configured.
            case DocView: {
                if (configuration.getStartSigningCallback() != null) {
                    byte ret = nativeBase.setButtonConfiguration(Button.StartSigning, ButtonState.Active);
                    if (ret != 1) SoSigningDevice.log.severe("couldn't set start signing button configuration");
                } else {
                    byte ret = nativeBase.setButtonConfiguration(Button.StartSigning, ButtonState.Hidden);
                    if (ret != 1) SoSigningDevice.log.severe("couldn't set start signing button configuration");
                }
                break;
            }
            // No signature color is sent, and because this case ends in a break, the standalone
            // Signing buttons are not set.
            case DocSign: {
                byte ret;
                if (getConfiguration().isShowButtonsDuringSignature()) {
                    ret = nativeBase.setButtonConfiguration(Button.AcceptSignatureInDoc, ButtonState.Active);
                    if (ret != 1) SoSigningDevice.log.severe("couldn't set ok button configuration");

                    ret = nativeBase.setButtonConfiguration(Button.RepeatSignatureInDoc, ButtonState.Active);
                    if (ret != 1) SoSigningDevice.log.severe("couldn't set repeat button configuration");

                    ret = nativeBase.setButtonConfiguration(Button.CancelSignatureInDoc, ButtonState.Active);
                    if (ret != 1) SoSigningDevice.log.severe("couldn't set cancel button configuration");
                } else {
                    ret = nativeBase.setButtonConfiguration(Button.AcceptSignatureInDoc, ButtonState.Hidden);
                    if (ret != 1) SoSigningDevice.log.severe("couldn't set ok button configuration");

                    ret = nativeBase.setButtonConfiguration(Button.RepeatSignatureInDoc, ButtonState.Hidden);
                    if (ret != 1) SoSigningDevice.log.severe("couldn't set repeat button configuration");

                    ret = nativeBase.setButtonConfiguration(Button.CancelSignatureInDoc, ButtonState.Hidden);
                    if (ret != 1) SoSigningDevice.log.severe("couldn't set cancel button configuration");
                }

                // Runs after either branch, so the in-document next, previous and rotate buttons
                // are hidden whatever isShowButtonsDuringSignature says.
                ret = nativeBase.setButtonConfiguration(Button.NextSignatureInDoc, ButtonState.Hidden);
                if (ret != 1) SoSigningDevice.log.severe("couldn't set next button configuration");

                ret = nativeBase.setButtonConfiguration(Button.PreviousSignatureInDoc, ButtonState.Hidden);
                if (ret != 1) SoSigningDevice.log.severe("couldn't set prev button configuration");

                ret = nativeBase.setButtonConfiguration(Button.RotateSignatureInDoc, ButtonState.Hidden);
                if (ret != 1) SoSigningDevice.log.severe("couldn't set rotate 90 button configuration");
                break;
            }
        }

    }


}
