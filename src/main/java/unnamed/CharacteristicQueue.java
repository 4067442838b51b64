/*
 * Holds the characteristics waiting to be read, in first-in, first-out order and with room for
 * six. take uses poll, so it returns null instead of blocking when the queue is empty. enqueue
 * uses add, which throws IllegalStateException when six are already held.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.ArrayBlockingQueue;

public class CharacteristicQueue {
    private ArrayBlockingQueue<BluetoothGattCharacteristic> queue = new ArrayBlockingQueue<BluetoothGattCharacteristic>(6);

    public BluetoothGattCharacteristic take() {
        return (BluetoothGattCharacteristic) this.queue.poll();
    }

    public void enqueue(BluetoothGattCharacteristic characteristic) {
        this.queue.add(characteristic);
    }

    public void clear() {
        this.queue.clear();
    }
}
