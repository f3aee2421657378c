package dk.alnolin.devicesdk.services;

import android.graphics.Color;

import dk.alnolin.devicesdk.device.ConnectInfo;
import dk.alnolin.devicesdk.input_output.IO;
import dk.alnolin.devicesdk.input_output.InputFormat;
import dk.alnolin.devicesdk.logging.LDSDKLogger;

/**
 * The hub's light. In discrete mode it shows one of its indexed colours, in absolute mode any RGB
 * colour; setColor and setColorIndex switch the mode when needed.
 */
public class RGBLight extends LegoService {
    private static final String SERVICE_RGB_LIGHT_NAME = "RGB Light";

    private static final int DEFAULT_COLOR = Color.BLUE;
    /**
     * The index of blue among the light's indexed colours.
     */
    private static final int DEFAULT_COLOR_INDEX = 3;

    /**
     * Null until a colour has been set; getColor then gives the default colour.
     */
    private Integer color;
    private int colorIndex = DEFAULT_COLOR_INDEX;

    private RGBLight(ConnectInfo connectInfo, IO io) {
        super(connectInfo, io);
    }

    public static RGBLight createService(ConnectInfo connectInfo, IO io) {
        return new RGBLight(connectInfo, io);
    }

    @Override
    public InputFormat getDefaultInputFormat() {
        return InputFormat.inputFormat(getConnectInfo().getConnectId(), getConnectInfo().getType(), RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue(), 1, InputFormat.InputFormatUnit.INPUT_FORMAT_UNIT_RAW, false);
    }

    public RGBLightMode getRGBMode() {
        return RGBLightMode.fromInteger(getInputFormatMode());
    }

    public int getColor() {
        return color != null ? color : DEFAULT_COLOR;
    }

    public int getDefaultColor() {
        return DEFAULT_COLOR;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getDefaultColorIndex() {
        return DEFAULT_COLOR_INDEX;
    }

    /**
     * Writes the colour (alpha is ignored) and reports the change with the old and new colour.
     */
    public void setColor(int newColor) {
        if (getRGBMode() != RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE) {
            updateCurrentInputFormatWithNewMode(RGBLightMode.RGB_LIGHT_MODE_ABSOLUTE.getValue());
        }

        LDSDKLogger.d(String.format("Setting color %08X for connectID %d", newColor, connectInfo.getConnectId()));
        io.writeColor(Color.red(newColor), Color.green(newColor), Color.blue(newColor), connectInfo.getConnectId());

        Integer oldColor = color;
        color = newColor;
        callbackHelper.performDidUpdateRGBLightColorCallback(this, oldColor, color);
    }

    /**
     * Writes the colour index and reports the change with the old and new index.
     */
    public void setColorIndex(int newColorIndex) {
        if (getRGBMode() != RGBLightMode.RGB_LIGHT_MODE_DISCRETE) {
            updateCurrentInputFormatWithNewMode(RGBLightMode.RGB_LIGHT_MODE_DISCRETE.getValue());
        }

        LDSDKLogger.d(String.format("Setting color index %d for connectID %d", newColorIndex, connectInfo.getConnectId()));
        io.writeColorIndex(newColorIndex, connectInfo.getConnectId());

        int oldColorIndex = colorIndex;
        colorIndex = newColorIndex;
        callbackHelper.performDidUpdateRGBLightColorIndexCallback(this, oldColorIndex, colorIndex);
    }

    @Override
    public String getServiceName() {
        return SERVICE_RGB_LIGHT_NAME;
    }

    //region RGBLightMode
    public enum RGBLightMode {
        RGB_LIGHT_MODE_DISCRETE(0),
        RGB_LIGHT_MODE_ABSOLUTE(1),
        RGB_LIGHT_MODE_UNKNOWN(2);

        private int value;

        RGBLightMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Any value other than 0 or 1 maps to UNKNOWN.
         */
        public static RGBLightMode fromInteger(int value) {
            switch (value) {
                case 0:
                    return RGB_LIGHT_MODE_DISCRETE;
                case 1:
                    return RGB_LIGHT_MODE_ABSOLUTE;
                default:
                    return RGB_LIGHT_MODE_UNKNOWN;
            }
        }
    }
    //endregion
}
