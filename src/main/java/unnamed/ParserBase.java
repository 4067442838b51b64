/*
 * Holds the pressure state that a device-specific parser fills in: a calibration range, a clamped
 * raw reading, a status value and press timing. A subclass decodes a characteristic, sets the
 * range, then calls setRawValue and updateTimestamps. getSample turns this state into a normalized
 * PressureSample.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.util.Log;

import com.renreria.android.library.RenreriaLibrary;

public abstract class ParserBase {
    protected RenreriaLibrary.RenreriaParserCallback callback;
    protected boolean firstPacket;
    protected int maxRaw;
    protected int minRaw;
    protected int rawPressure;
    protected boolean ready;
    protected int status;
    private long timestamp;
    private long downTime;

    abstract public void parseCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic);

    ParserBase(RenreriaLibrary.RenreriaParserCallback parserCallback) {
        this.ready = false;
        // -1 marks that no packet has arrived and no press is in progress.
        this.timestamp = -1L;
        this.downTime = -1L;
        this.firstPacket = false;
        this.callback = parserCallback;
    }

    private float computePressure() {
        if (this.rawPressure > this.maxRaw) {
            Log.e("Parser", "Case A");
            return 1.0f;
        } else if (this.rawPressure < this.minRaw) {
            Log.e("Parser", "Case B");
            return 0.0f;
        } else {
            // The zero-maximum check comes before the division, so an unranged parser asks the
            // callback to check state and returns 0.001 instead of dividing.
            int max = this.maxRaw;
            if (max == 0) {
                this.callback.onCheckState();
                return 0.001f;
            }
            int min = this.minRaw;
            // This is a linear normalization: with range 100 to 900, raw 500 gives 400 / 800 =
            // 0.5.
            float pressure = ((float) this.rawPressure - min) / ((float) max - min);
            if (MotionEventUtil.isNearZero(this.rawPressure) && this.minRaw < 0.0f) {
                return 0.0f;
            } else if (MotionEventUtil.isNearZero(this.rawPressure) && !MotionEventUtil.isNearZero(pressure)) {
                Log.e("Parser", "SERIOUS ERROR Case D " + this.rawPressure + " - " + this.minRaw + " / " + this.maxRaw + " - " + this.minRaw);
                Log.e("Parser", " " + (this.rawPressure - this.minRaw) + " " + (this.maxRaw - this.minRaw) + "pressure calc: " + pressure);
                return pressure;
            } else {
                return pressure;
            }
        }
    }

    public PressureSample getSample() {
        PressureSample sample;
        if (MotionEventUtil.isNearZero(computePressure())) {
            // A near-zero pressure reports a down time of 0. Each computePressure call here may
            // log or call the callback again.
            sample = new PressureSample(computePressure(), this.status, this.timestamp, 0L);
        } else {
            sample = new PressureSample(computePressure(), this.status, this.timestamp, this.downTime);
        }
        sample.rawValue = this.rawPressure;
        return sample;
    }

    protected void setRawValue(int value) {
        int rawPressure;
        // Clamps into the range: with 100 to 900, 950 stores 900 and 50 stores 100.
        int atLeastMin = value < this.minRaw ? this.minRaw : value;
        int maxRaw = this.maxRaw;
        rawPressure = atLeastMin > maxRaw ? maxRaw : atLeastMin;
        this.rawPressure = rawPressure;
        if (MotionEventUtil.isNearZero(computePressure()) && this.status != 0) {
            this.callback.onButtonsChanged(this.status);
        }
    }

    protected void updateTimestamps(){
        this.timestamp = SystemClock.uptimeMillis();
        if(MotionEventUtil.isNearZero(computePressure())){
            // A zero reading ends the press. The first nonzero reading after it starts a new press
            // at this timestamp, and later readings keep that start.
            this.downTime=-1;
        }else if(this.downTime == -1){
            this.downTime=this.timestamp;
        }
    }
}
