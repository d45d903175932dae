/*
 * A single shared form lets the user download a map by its numeric id and keep it in RMS record
 * stores, and it also builds the lists used to browse and delete stored maps. commandAction sends
 * each command on by the screen it came from, and the Download command posts run() through
 * GameMidlet.postRunnable. run fetches the bytes and reads a header, adds the map name to an index
 * store (dl_single or dl_multi), then rewrites a per-map store named from a type prefix plus that
 * name. The downloading flag is shared by run and commandAction, and it blocks a second download,
 * and leaving the form, until the current one ends.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MapDownloadForm extends Form implements Runnable, CommandListener {

  public MainMenuCanvas parentScreen;
  public static MapDownloadForm instance;
  public TextField mapIdField;
  public StringItem statusItem;
  public boolean downloading = false;
  public List downloadsList;
  public static List singleMapList;
  public static List multiMapList;
  public static Command backCommand;
  public static Command downloadCommand;
  public static Command deleteCommand;
  public long lastActionTime;

  /**
   * Creates the instance on first use; parentScreen is replaced on every call, so Back from the
   * downloads list goes to the most recent caller.
   */
  public static MapDownloadForm getInstance(MainMenuCanvas parentScreen) {
    if (instance == null) {
      instance = new MapDownloadForm();
    }
    instance.parentScreen = parentScreen;
    return instance;
  }

  private MapDownloadForm() {
    super("Download map");
    this.mapIdField = new TextField("Map id", "1", 255, TextField.NUMERIC);
    this.statusItem = new StringItem("", "");

    // The static commands are created here, and commandAction compares against them by identity,
    // so every screen must hold these same objects.
    backCommand = new Command("Back", Command.BACK, 1);
    downloadCommand = new Command("Download", Command.OK, 1);
    deleteCommand = new Command("Delete", Command.OK, 1);

    setCommandListener(this);

    addCommand(downloadCommand);
    addCommand(backCommand);

    append("Enter map id, e.g. 1 through 5:\n");
    append(statusItem);
    append(mapIdField);
    append("Visit mapsite.example for more information");

    singleMapList = new List("Single maps", Choice.IMPLICIT);
    multiMapList = new List("Multi maps", Choice.IMPLICIT);

    singleMapList.setCommandListener(this);
    singleMapList.addCommand(deleteCommand);
    singleMapList.addCommand(backCommand);

    multiMapList.setCommandListener(this);
    multiMapList.addCommand(deleteCommand);
    multiMapList.addCommand(backCommand);

    // The order of these entries must match indices 0, 1 and 2 in the switch in commandAction.
    downloadsList = new List("Downloads", Choice.IMPLICIT);
    downloadsList.addCommand(backCommand);
    downloadsList.setCommandListener(this);
    downloadsList.append("Download map", null);
    downloadsList.append("Single maps", null);
    downloadsList.append("Multi maps", null);
  }

  public final void run() {
    HttpDownloader http = new HttpDownloader();
    downloading = true;
    RecordStore mapList = null;
    try {
      statusItem.setText("Status: Downloading...");
      // The text of the numeric field becomes the last path segment of the request.
      String url = "www.mapsite.example/maps/" + mapIdField.getString();
      if (url.startsWith("http://")) {
        url = url.substring("http://".length());
      }
      byte[] downloaded = http.download(url);
      // HttpDownloader answers null for an empty body, which is no map.
      if (downloaded == null) {
        throw new IOException("Empty answer");
      }
      statusItem.setText("Status: Download successful, saving...");
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
          downloaded));
      // bit 0 clear: single-player map; bit 1 set: piece data follows the tiles
      int flags = dis.read();
      // For example, flags 0x02 gives a single map with piece data, and flags 0x01 gives a multi
      // map without it.
      boolean isSingle = (flags & 0x01) == 0;
      boolean hasPieceInfo = (flags & 0x02) != 0;
      String mapName = dis.readUTF();
      String dlType = null;
      if (isSingle) {
        mapList = RecordStore.openRecordStore("dl_single", true);
        dlType = "s";
        // The cached count for this map type is set to -1 here and again after the save.
        GameMidlet.singleDownloadCount = -1;
      } else {
        mapList = RecordStore.openRecordStore("dl_multi", true);
        dlType = "m";
        GameMidlet.multiDownloadCount = -1;
      }

      // For example, a single map named Bay is stored as sBay, so single and multi maps with the
      // same name get separate stores.
      String dataStoreName = dlType + mapName;
      byte[] rawName = mapName.getBytes();
      boolean found = false;
      // Each index record is decoded with the default charset, the same one getBytes uses, and
      // compared to mapName, so downloading a map again adds no second entry.
      RecordEnumeration enm = mapList.enumerateRecords(null, null, false);
      while (enm.hasNextElement()) {
        int nextId = enm.nextRecordId();
        String currStr = new String(mapList.getRecord(nextId));
        if (currStr.equals(mapName)) {
          found = true;
          break;
        }
      }
      if (!found) {
        mapList.addRecord(rawName, 0, rawName.length);
      }
      // The store is nulled after closing so that the finally block does not close it a second
      // time.
      mapList.closeRecordStore();
      mapList = null;
      // Deleting the old store makes a repeat download replace the earlier records instead of
      // adding to them; if no such store exists, the exception is ignored.
      try {
        RecordStore.deleteRecordStore(dataStoreName);
      } catch (RecordStoreException rsne) {
      }
      mapList = RecordStore.openRecordStore(dataStoreName, true);
      // The first record always holds 128 bytes, the optional piece record holds 32 bytes, and the
      // length-prefixed map data is always the last record.
      byte[] tempBuffer = new byte[128];
      dis.read(tempBuffer, 0, 128);
      mapList.addRecord(tempBuffer, 0, tempBuffer.length);
      tempBuffer = null;
      if (hasPieceInfo) {
        tempBuffer = new byte[32];
        dis.read(tempBuffer, 0, 32);
        mapList.addRecord(tempBuffer, 0, tempBuffer.length);
        tempBuffer = null;
      }
      int dataSize = dis.readInt();
      // This check rejects a bad length before the array is allocated; for example, a length of
      // 5000 with 200 bytes left throws an IOException.
      if (dataSize < 0 || dataSize > dis.available()) {
        throw new IOException("Invalid map data size");
      }
      byte[] data = new byte[dataSize];
      dis.read(data, 0, dataSize);
      mapList.addRecord(data, 0, data.length);
      mapList.closeRecordStore();
      mapList = null;
      if (isSingle) {
        GameMidlet.singleDownloadCount = -1;
      } else {
        GameMidlet.multiDownloadCount = -1;
      }
      // resetStatus clears the status text, so the saved message has to be set after it.
      resetStatus();
      statusItem.setText("Status: Map saved as " + mapName);
    } catch (UnsupportedEncodingException uee) {
      statusItem.setText("Status: Download failed UEE:" + uee.getMessage());
    } catch (IOException ioe) {
      statusItem.setText("Status: Download failed IOE:" + ioe.getMessage());
    } catch (RecordStoreException rse) {
      statusItem.setText("Status: Download failed RSE:" + rse.getMessage());
    } finally {
      // A store left open by a failure is closed, so the next download can replace it.
      if (mapList != null) {
        try {
          mapList.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
      }
      downloading = false;
      // If the user is on another screen when the download ends, this form is shown again so the
      // result can be seen.
      if (!isShown()) {
        GameMidlet.setCurrentScreen(this);
      }
    }
  }

  public final void resetStatus() {
    statusItem.setText("");
    // The return values of these count calls are not used here.
    GameMidlet.getSingleCount();
    GameMidlet.getMultiCount();
  }

  public final void commandAction(Command c, Displayable d) {
    long currTime = System.currentTimeMillis();
    // Commands that arrive less than 300 ms after lastActionTime are ignored.
    if (currTime - lastActionTime < 300) {
      return;
    }
    if (d == downloadsList) {
      // An IMPLICIT list fires SELECT_COMMAND when an entry is chosen.
      if (c == List.SELECT_COMMAND) {
        switch (downloadsList.getSelectedIndex()) {
        case 0:
          GameMidlet.setCurrentScreen(this);
          break;
        case 1:
          GameMidlet.setCurrentScreen(singleMapList);
          break;
        case 2:
          GameMidlet.setCurrentScreen(multiMapList);
          break;
        }
      } else if (c == backCommand) {
        GameMidlet.setCurrentScreen(parentScreen);
      }
      return;
    } else if (d == this) {
      if (c == downloadCommand) {
        // While a download runs, both Download and Back are ignored, so the user stays on this
        // form.
        if (!downloading) {
          GameMidlet.postRunnable(this);
        }
      } else if (c == backCommand) {
        if (!downloading) {
          GameMidlet.setCurrentScreen(downloadsList);
        }
      }
      return;
    } else if (d == singleMapList) {
      if (c == deleteCommand) {
        int selected = singleMapList.getSelectedIndex();
        // getSelectedIndex returns -1 when the list is empty, so nothing is deleted in that case.
        if (selected != -1 && selected < singleMapList.size()) {
          // The entry is deleted by the name shown in the list, which is the same string stored in
          // the index store.
          GameMidlet.deleteDownload("dl_single", singleMapList
              .getString(selected));
        }
        resetStatus();
        return;
      } else if (c == backCommand) {
        GameMidlet.setCurrentScreen(downloadsList);
      }
      return;
    } else if (d == multiMapList) {
      if (c == deleteCommand) {
        int selected = multiMapList.getSelectedIndex();
        if (selected != -1 && selected < multiMapList.size()) {
          GameMidlet.deleteDownload("dl_multi", multiMapList.getString(selected));
        }
        resetStatus();
        return;
      } else if (c == backCommand) {
        GameMidlet.setCurrentScreen(downloadsList);
      }
      return;
    }
    // Commands from any other screen fall back to the parent screen.
    GameMidlet.setCurrentScreen(parentScreen);
  } // commandAction

}
