/*
 * Exposes a TCP or UDP client socket to scripts as a "Socket" object, callable directly through
 * its @ScriptAllowed methods or by name through Invoke, which lowercases the name and dispatches.
 * A script sets protocol, address and port with the setters, then calls Connect before Send,
 * Receive or ReceiveAll. checkReady requires all three settings, and each I/O method also requires
 * that the socket for the chosen protocol exists. The instance fields are the shared state: one
 * TCP and one UDP socket reference, of which connect replaces only the one for the current
 * protocol. Checked I/O errors leave through Throwables.propagate instead of being declared.
 */
package com.pelvera.android.script.runtimeobjects;

import app.javascript.JsConversions;

import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IRuntimeObject;

import app.util.ValueConverter;
import app.util.StringUtils;

import app.error.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.typedarrays.NativeArrayBuffer;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import invocation.CallContext;
import app.core.StateConstants;
import app.core.ScriptStack;
import app.core.MethodSignature;
import app.core.ScriptEnvironment;
import app.core.AppContext;
import app.script.ScriptDescriptor;

/**
 * Socket封包
 */
@ScriptAllowed
public final class XOneSocket extends BaseFunction implements IRuntimeObject {

    /**
     * Kept so that call() can hand the same environment to new instances and getScope can return
     * its stack.
     */
    public final ScriptEnvironment scopeProvider;
    public final AppContext runtime;

    /**
     * Holds "tcp" or "udp" after a successful setProtocol. The field is public, so the I/O methods
     * still keep a default branch for any other value.
     */
    public String protocol;
    public String address;
    public int port;
    public Socket tcpSocket;
    public DatagramSocket udpSocket;
    /**
     * Maps a lowercased method name to its ScriptDescriptor and is built once per class. The keys
     * match the lowercased cases in Invoke, so GetTypeInfo and dispatch agree on names.
     */
    public static final Map typeInfoByName;
    /**
     * Used only as the TCP connect timeout in connect. Reads and UDP operations take no timeout
     * from it.
     */
    public int timeoutMillis = 10_000;

    static {
        typeInfoByName = createTypeInfoData();
    }

    public XOneSocket(AppContext runtime,
                      ScriptEnvironment scopeProvider){
        this.runtime = runtime;
        this.scopeProvider = scopeProvider;

        XOneJavascript.addFunctions(this);
    }

    @Override
    public String getName() {
        return "Socket";
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public Object GetPropertyManager(String method,
                                     Object[] params){
        return null;
    }

    @Override
    public ScriptStack getScope(){
        return scopeProvider.getStack();
    }

    /**
     * Stops before any network work when a setting is missing. Port 0 means unset because the int
     * field starts at 0 and setPort never accepts 0; protocol and address count as unset when null
     * or empty.
     */
    public final void checkReady(String methodName){
        if(TextUtils.isEmpty(protocol))
            throw new IllegalStateException(methodName + "(): Set the protocol first");
        if(TextUtils.isEmpty(address))
            throw new IllegalStateException(methodName + "(): Set the address first");
        if(port == 0)
            throw new IllegalStateException(methodName + "(): Set the port number first");
    }

    @Override
    public Object Invoke(String methodName, CallContext caller, Object[] params){
        // Names match case-insensitively under Locale.US, so "SEND" and "send" both reach send.
        // Connect, ReceiveAll and Disconnect ignore params.
        switch(methodName.toLowerCase(Locale.US)){
            case "setprotocol":
                return setProtocol(params);
            case "setaddress":
                return setAddress(params);
            case "setport":
                return setPort(params);
            case "settimeout":
                return setTimeout(params);
            case "connect":
                return connect();
            case "send":
                return send(params);
            case "receive":
                return receive(params);
            case "receiveall":
                return receiveAll();
            case "disconnect":
                return disconnect();
            default:
                throw new IllegalArgumentException(getName() + "(): Function "
                        + methodName + " not implemented.");
        }
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object from script yields a fresh, unconfigured socket that shares this
        // runtime and environment, so each script-side instance keeps its own protocol, address,
        // port and sockets.
        return new XOneSocket(runtime, scopeProvider);
    }

    @Override
    public MethodSignature GetTypeInfo(String methodName){
        // Lowercases the name the same way Invoke does; an unknown name gives null rather than an
        // exception.
        String loweredName = methodName.toLowerCase(Locale.US);

        if(typeInfoByName.containsKey(loweredName))
            return (MethodSignature)typeInfoByName.get(loweredName);

        return null;
    }

    private static Map createTypeInfoData(){
        // Each descriptor is keyed by its lowercased name. Connect, ReceiveAll and Disconnect get
        // no parameters, which matches Invoke passing none to them.
        Map table = new Hashtable();
        ScriptDescriptor desc;
        //SetProtocol
        desc = new ScriptDescriptor("SetProtocol", StateConstants.firstState);
        desc.addParameter("Protocol", 1, false);
        table.put(desc.getName().toLowerCase(Locale.US), desc);
        //SetAddress
        desc = new ScriptDescriptor("SetAddress", StateConstants.firstState);
        desc.addParameter("Address", 1, false);
        table.put(desc.getName().toLowerCase(Locale.US), desc);
        //SetPort
        desc = new ScriptDescriptor("SetPort", StateConstants.firstState);
        desc.addParameter("Port", 1, false);
        table.put(desc.getName().toLowerCase(Locale.US), desc);
        //SetTimeout
        desc = new ScriptDescriptor("SetTimeout", StateConstants.firstState);
        desc.addParameter("Timeout", 1, false);
        table.put(desc.getName().toLowerCase(Locale.US), desc);
        //Connect
        desc = new ScriptDescriptor("Connect", StateConstants.firstState);
        table.put(desc.getName().toLowerCase(Locale.US), desc);
        //Send
        desc = new ScriptDescriptor("Send", StateConstants.firstState);
        desc.addParameter("Buffer", 7, false);
        table.put(desc.getName().toLowerCase(Locale.US), desc);
        //Receive
        desc = new ScriptDescriptor("Receive", StateConstants.firstState);
        desc.addParameter("ByteCount", 2, false);
        table.put(desc.getName().toLowerCase(Locale.US), desc);
        //ReceiveAll
        desc = new ScriptDescriptor("ReceiveAll", StateConstants.firstState);
        table.put(desc.getName().toLowerCase(Locale.US), desc);
        //Disconnect
        desc = new ScriptDescriptor("Disconnect", StateConstants.firstState);
        table.put(desc.getName().toLowerCase(Locale.US), desc);

        return table;
    }

    @ScriptAllowed
    public XOneSocket setProtocol(Object...args) {
        Utils.checkArgCount("SetProtocol", args, 1);

        // A null argument becomes "" through the fallback and is then rejected as empty.
        protocol = StringUtils.toStringOr(args[0], "");

        if(TextUtils.isEmpty(protocol)) {
            throw new IllegalArgumentException("SetProtocol(): Empty protocol argument");
        }

        // Matching is case-sensitive, so "TCP" is rejected. The field already holds the rejected
        // value when this throws, because it is assigned before the checks.
        switch(protocol){
            case "tcp":
            case "udp":
                break;
            default:
                throw new IllegalArgumentException("SetProtocol(): Unknown"
                        + " protocol " + protocol);
        }

        return this;
    }

    @ScriptAllowed
    public XOneSocket setAddress(Object...args) {
        Utils.checkArgCount("SetAddress", args, 1);

        address = StringUtils.toStringOr(args[0], "");

        if(TextUtils.isEmpty(address))
            throw new IllegalArgumentException("SetAddress(): Empty address argument");

        return this;
    }

    @ScriptAllowed
    public XOneSocket setTimeout(Object...args) {
        Utils.checkArgCount("SetTimeout", args, 1);

        // An argument that yields the fallback is replaced by the default 10 000 ms rather than
        // failing.
        timeoutMillis = ValueConverter.toIntOr(args[0], 10_000);

        return this;
    }

    @ScriptAllowed
    public XOneSocket setPort(Object...args) {
        Utils.checkArgCount("SetPort", args, 1);

        // An argument that yields the fallback 0 lies outside 1–65535, so the range check below
        // rejects it, as it does 70000. The field is assigned before that check.
        port = ValueConverter.toIntOr(args[0], 0);

        if(port < 1 || port > 65_535) {
            throw new IllegalArgumentException("SetPort(): Port number must be"
                    + " between 1-65535");
        }

        return this;
    }

    @ScriptAllowed
    public XOneSocket connect() {
        checkReady("Connect");

        // Built from the current address and port on every call, so changed settings take effect
        // at the next connect.
        InetSocketAddress inetSocketAddress = new InetSocketAddress(address, port);

        try {
            switch(protocol) {
                case "tcp":
                    // Any earlier socket of the same protocol is closed before it is replaced, so
                    // repeated connects do not leave it open. The other protocol's socket is left
                    // as it is.
                    if(tcpSocket != null)
                        tcpSocket.close();
                    tcpSocket = new Socket();
                    tcpSocket.connect(inetSocketAddress, timeoutMillis);
                    break;
                case "udp":
                    if(udpSocket != null)
                        udpSocket.close();
                    udpSocket = new DatagramSocket();
                    // For UDP, connect only fixes the remote peer; no handshake takes place.
                    udpSocket.connect(inetSocketAddress);
                    break;
                default:
                    throw new IllegalArgumentException("Connect(): Unknown protocol " + protocol);
            }

            return this;
        } catch(IOException caught) {
            throw Throwables.propagate(caught);
        }
    }

    @ScriptAllowed
    public XOneSocket disconnect() {
        // Closes whichever sockets exist. The fields keep the closed objects until a later connect
        // replaces them.
        try {
            if(tcpSocket != null)
                tcpSocket.close();

            if(udpSocket != null)
                udpSocket.close();

            return this;
        } catch(IOException caught) {
            throw Throwables.propagate(caught);
        }
    }

    @ScriptAllowed
    public XOneSocket send(Object...args) {
        Utils.checkArgCount("Send", args, 1);

        // The type check runs before checkReady, so a wrong argument is reported even on an
        // unconfigured socket.
        if(!(args[0] instanceof NativeArrayBuffer)) {
            throw new IllegalArgumentException("Send(): Data argument"
                    + " must be a byte buffer");
        }

        NativeArrayBuffer data = (NativeArrayBuffer)args[0];

        checkReady("Send");

        byte[] buffer = data.getBuffer();

        // A buffer with no backing array is sent as zero bytes.
        if(buffer == null)
            buffer = new byte[0];

        try {
            switch(protocol) {
                case "tcp":
                    if(tcpSocket == null) {
                        throw new IllegalStateException("Send"
                                + "(): TCP socket not connected");
                    }

                    // Writes the whole array to the stream, with no length prefix or other
                    // framing.
                    tcpSocket.getOutputStream().write(buffer);

                    break;
                case "udp":
                    if(udpSocket == null) {
                        throw new IllegalStateException("Send"
                                + "(): UDP socket not connected");
                    }

                    // The destination is resolved from address again on each send and names the
                    // same host and port that connect set as the peer.
                    DatagramPacket packet = new DatagramPacket(
                            buffer, buffer.length, InetAddress.getByName(address), port);

                    udpSocket.send(packet);

                    break;
                default:
                    throw new IllegalArgumentException("Send(): Unknown protocol " + protocol);
            }

            return this;
        } catch(IOException caught) {
            throw Throwables.propagate(caught);
        }
    }

    @ScriptAllowed
    public NativeInt8Array receive(Object...args) {
        Utils.checkArgCount("Receive", args, 1);

        // Zero, including the fallback for an argument that does not convert, returns an empty
        // array at once. This happens before checkReady, so Receive(0) succeeds even on an
        // unconfigured socket.
        int target = ValueConverter.toIntOr(args[0], 0);

        if(target == 0) {
            return new NativeInt8Array(0);
        }

        byte[] received = new byte[target];

        checkReady("Receive");

        try {
            switch(protocol) {
                case "tcp":
                    if(tcpSocket == null) {
                        throw new IllegalStateException("Receive"
                                + "(): TCP socket not connected");
                    }

                    // One read call may fill fewer than target bytes. The result holds only the
                    // bytes read, and is empty at end of stream.
                    int count = tcpSocket.getInputStream().read(received);
                    received = Arrays.copyOf(received, Math.max(count, 0));
                    break;
                case "udp":
                    if(udpSocket == null) {
                        throw new IllegalStateException("Receive"
                                + "(): UDP socket not connected");
                    }

                    // A datagram longer than target is cut to target bytes. A shorter one gives
                    // only its own bytes, e.g. target 8 and a 5-byte datagram give 5 bytes.
                    DatagramPacket packet = new DatagramPacket(received, target);
                    udpSocket.receive(packet);
                    received = Arrays.copyOf(received, packet.getLength());

                    break;
                default:
                    throw new IllegalArgumentException("Receive(): Unknown protocol " + protocol);
            }
        } catch(IOException caught) {
            throw Throwables.propagate(caught);
        }

        // If the conversion gives null, an empty array takes its place, so scripts always receive
        // an array.
        NativeInt8Array arr = JsConversions.bytesToInt8Array(received);
        if(arr == null)
            arr = new NativeInt8Array(0);

        return arr;
    }

    @ScriptAllowed
    public NativeInt8Array receiveAll() {
        // Unlike Receive, this takes no byte count. It reads until end of stream for TCP, or one
        // whole datagram for UDP.
        checkReady("ReceiveAll");

        byte[] bytes;

        try {
            switch(protocol) {
                case "tcp":
                    if(tcpSocket == null) {
                        throw new IllegalStateException("ReceiveAll"
                                + "(): TCP socket not connected");
                    }

                    InputStream result = tcpSocket.getInputStream();
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    // Loops until read returns -1, so this blocks until the peer closes its side.
                    // For example, 2500 bytes may arrive as reads of 1024, 1024 and 452, all
                    // appended in order.
                    while((bytesRead = result.read(buffer)) >= 0) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    bytes = outputStream.toByteArray();

                    break;
                case "udp":
                    if(udpSocket == null) {
                        throw new IllegalStateException("ReceiveAll"
                                + "(): UDP socket not connected");
                    }
                    //max size of udp packet is 65535
                    byte[] packetBuffer = new byte[0xFFFF];
                    DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);

                    // Reads only one datagram; anything sent after it stays queued for later
                    // calls.
                    udpSocket.receive(packet);
                    //get length of received packet
                    int n = packet.getLength();
                    //copy result
                    bytes = new byte[n];
                    System.arraycopy(packetBuffer, 0, bytes, 0, n);

                    break;
                default:
                    throw new IllegalArgumentException("ReceiveAll(): Unknown protocol " + protocol);
            }
        } catch(IOException caught) {
            throw Throwables.propagate(caught);
        }

        // Uses the same null-to-empty fallback as receive.
        NativeInt8Array arr = JsConversions.bytesToInt8Array(bytes);
        if(arr == null)
            arr = new NativeInt8Array(0);

        return arr;
    }
}
