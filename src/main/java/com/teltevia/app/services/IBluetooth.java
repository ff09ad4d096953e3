/*
 * Lists the operations BluetoothService performs for Messenger requests; apart from
 * isBluetoothEnable they return nothing and answer clients through reply messages, and the Message
 * arguments carry request bundles with keys such as "mac" or "command".
 */
package com.teltevia.app.services;

import android.os.Message;

public interface IBluetooth {
    //打开蓝牙
    void enableBluetooth();
    //关闭蓝牙
    void disableBluetooth();
    //判断蓝牙是否打开
    boolean isBluetoothEnable();
    //开始扫描设备
    void scanBluetooth(int type);
    //获取扫描的设备
    void getScanDevices();
    //获取已配对的设备
    void getBondedDevices();
    //连接设备
    void connectBluetooth(Message msg);
    //断开当前蓝牙连接
    void disconnectBluetooth();
    //获取当前连接状态
    void getConnectStatus();
    //获取当前连接的设备
    void getConnectedDevice();
    //发送数据
    void sendDataToBluetooth(Message msg);
    //读取数据
    void readDataFromBluetooth(Message msg);
    //设置自动连接
    void setAutoConnectBluetooth(boolean isAutoConnect);
}
