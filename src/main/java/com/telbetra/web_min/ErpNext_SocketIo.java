/*
 * Runs a netty-socketio server that only logs connections, disconnections and "connect" events to
 * standard output. Callers use the shared Instance, call start to build and launch the server on
 * the port taken from ErpBoot_Vars, and call destroy to stop it; the server field is the state
 * both methods share.
 */
package com.telbetra.web_min;

import com.telbetra.erpnext.objects.ErpBoot_Vars;
import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;

public class ErpNext_SocketIo {

  /**
   * Stays null until start runs, which lets destroy tell whether there is a server to stop.
   */
  SocketIOServer socketIOServer = null;

  public void destroy() {
    if (socketIOServer != null) {
      socketIOServer.stop();
    }
  } // fin destroy

  public void start() {

    Configuration configuration = new Configuration();
    // Only HTTP long-polling is offered to clients; the websocket transport is not enabled.
    configuration.setTransports(Transport.POLLING);
    configuration.setPort(ErpBoot_Vars.Instance.socketio_port);

    socketIOServer = new SocketIOServer(configuration);

    socketIOServer.addConnectListener(new ConnectListener() {
      @Override
      public void onConnect(SocketIOClient client) {
        System.out.println("----- ONCONNECT ----- " + client.getRemoteAddress() + "/" + client.getSessionId());
      }
    });

    socketIOServer.addDisconnectListener(new DisconnectListener() {
      @Override
      public void onDisconnect(SocketIOClient client) {
        System.out.println("----- ONDISCONNECT ----- " + client.getRemoteAddress());
      }
    });

    socketIOServer.addEventListener("connect", String.class, new DataListener<String>() {
      @Override
      public void onData(SocketIOClient client, String data, AckRequest ackRequest) throws Exception {
        System.out.println("----- connect ----- " + data);
      }
    });

    // Listeners are registered first so they are in place when clients begin connecting.
    socketIOServer.start();

  } // fin start

  private ErpNext_SocketIo() {}

  /**
   * The constructor is private, so this eagerly created static object is the only instance.
   */
  public static ErpNext_SocketIo Instance = new ErpNext_SocketIo();
} // fin ErpNext_SocketIo
