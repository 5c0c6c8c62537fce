/*
 * Gives StreamChannel an RFCOMM connection to one Bluetooth device and service UUID.
 * StreamChannel's read thread calls connect() first and only then the stream getters, which read
 * the socket that connect() created.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSocketChannel extends StreamChannel
{
    public BluetoothSocketChannel(BluetoothDevice device, UUID uuid) {
        this.device = device;
        this.uuid = uuid;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void connect() throws IOException {
        // Tries an insecure socket first and falls back to a secure one only if creating the
        // insecure socket throws. An exception from socket.connect() goes to the caller.
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
            socket = device.createRfcommSocketToServiceRecord(uuid);
        }
        socket.connect();
    }

    @Override
    protected InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    /**
     * The null check lets close() run before connect() has created any socket.
     */
    @Override
    protected void closeSocket() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    protected OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    // private
    private BluetoothDevice device;
    private UUID uuid;
    private BluetoothSocket socket;
}
