/*
 * Keeps an undo/redo history of editing steps. Each insert method stores one HistoryInfo record in
 * the ObjectBox box from DatabaseHolder and appends its id and action code to two parallel lists,
 * with position marking the current step. getUndoInfo and getRedoInfo move position one step and
 * load the record there, returning a marker record of type UNDO_ALL or REDO_ALL when they step
 * past either end. Every insert first calls removeTop, so steps that were undone before a new edit
 * are deleted from both the box and the lists. DatabaseHolder.initialize must have built the store
 * before the constructor runs; otherwise isReady reports false and inserts do nothing.
 */
package com.media.zatashima.studio.historymanager;

import com.media.zatashima.studio.history.model.HistoryInfo;
import com.media.zatashima.studio.utils.AppUtils;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.ArrayList;

public class HistoryManager {
    /**
     * Codes stored in HistoryInfo.type and in actionTypes. 13 is not used and REDO_ALL is 14. In
     * this class UNDO_ALL and REDO_ALL are set only on the marker records built by getUndoInfo and
     * getRedoInfo.
     */
    public enum ActionType{
        UNDO_ALL(0),
        MANAGE(1),
        ADJUSTMENT(2),
        COLOR(3),
        STICKER(4),
        STICKER_TEXT(5),
        DIRECTION(6),
        DRAWING(7),
        EFFECT(8),
        ERASER(9),
        FRAME(10),
        SPEED(11),
        TRIM(12),
        REDO_ALL(14);

        private final int code;

        ActionType(int c){code = c;}

        /**
         * getCode, getValue and getId all return the same code.
         */
        public int getCode(){
            return code;
        }

        public int getValue(){
            return code;
        }

        public int getId(){
            return code;
        }
    }

    /**
     * Null when the store was unavailable at construction or after destroy; every insert checks it
     * first.
     */
    private Box<HistoryInfo> box;
    /**
     * Ids of the stored records in step order. actionTypes holds the matching type code at the
     * same index, and the two lists are trimmed together.
     */
    private ArrayList<Long> recordIds;
    private ArrayList<Integer> actionTypes;
    /**
     * Index of the current step in recordIds. -1 means before the first step, either because the
     * history is empty or because everything was undone.
     */
    private int position = -1;

    public HistoryManager() {
        try {
            // If initialize failed or was never called, this is null and boxFor throws. The
            // Throwable catch then leaves box null, and the two lists also stay null.
            BoxStore boxStore = DatabaseHolder.getBoxStore();
            box = boxStore.boxFor(HistoryInfo.class);
            recordIds = new ArrayList<>();
            actionTypes = new ArrayList<>();
            position = -1;
        }catch (Throwable e){
            box = null;
        }
    }

    // Drops every entry after the current position, so a new action replaces the redo history.
    private void removeTop(){
        AppUtils.logDebug("TAG1234", "removeTop");
        // Example: ids [a, b, c, d] with position 1 give an array of 4 - 1 - 1 = 2 slots holding c
        // and d, and two ids remain afterwards. With position -1 every id is removed; when
        // position is already the last index nothing happens.
        if(position < recordIds.size() - 1){
            long[] ids = new long[recordIds.size() - position - 1];
            for(int i = position + 1; i <= recordIds.size() - 1; i++){
                ids[i - position - 1] = recordIds.get(i);
            }
            // A failure here propagates to the calling insert's catch, which then adds nothing.
            box.remove(ids);
            for (long id : ids) {
                // id is a primitive long, so it is boxed to Long and remove(Object) deletes by
                // value, not by index.
                recordIds.remove(id);
            }
            // Cuts actionTypes to the length of recordIds, keeping the two lists index-aligned.
            if(recordIds.isEmpty()){
                actionTypes.clear();
            } else if(recordIds.size() < actionTypes.size()){
                actionTypes.subList(recordIds.size(), actionTypes.size()).clear();
            }
        }
    }

    /**
     * Unlike resetAll, this also nulls box, so isReady turns false and later inserts return at
     * once. removeAll empties the whole HistoryInfo box, not only the ids this instance recorded.
     * When box is already null, the NullPointerException is caught and logged.
     */
    public void destroy() {
        AppUtils.logDebug("TAG1234", "destroy");
        try {
            box.removeAll();
            box = null;
            recordIds.clear();
            actionTypes.clear();
            position = -1;
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * Returns the type code of the current step, or -1 when position is outside actionTypes, for
     * example -1 after undoing everything; the index error is logged, not thrown.
     */
    public int getCurrentType(){
        int type = -1;
        try{
            type = actionTypes.get(position);
        }catch (Exception e){
            AppUtils.logException(e);
        }
        AppUtils.logDebug("TAG1234", "getCurrentType: " + type);
        return type;
    }

    // Past the newest entry a REDO_ALL marker is returned instead of a stored record.
    public HistoryInfo getRedoInfo() {
        AppUtils.logDebug("TAG1234", "getRedoInfo: " + position);
        HistoryInfo current;
        try {
            // Position advances first and is pulled back to the last index when it runs past the
            // end. Example: with three records and position 2 it becomes 3, which is not below 3,
            // so the marker is returned and position goes back to 2; with an empty history, -1
            // becomes 0 and then -1 again.
            position++;
            if (position >= recordIds.size()) {
                HistoryInfo lastInfo = new HistoryInfo();
                lastInfo.type = ActionType.REDO_ALL.getCode();
                position = recordIds.size() - 1;
                return lastInfo;
            }
            AppUtils.logDebug("TAG1234", "currentPos: " + position);
            Long id = recordIds.get(position);
            AppUtils.logDebug("TAG1234", "id: " + id);
            // Returns the record of the step being redone; ObjectBox gives null when no object has
            // this id.
            current = box.get(id);
            return current;
        }catch (Exception e){
            AppUtils.logException(e);
            // Undoes the increment, so a failed lookup leaves the current step unchanged and the
            // caller gets null.
            position--;
            AppUtils.logDebug("TAG1234", "exception currentPos: " + position);
            return null;
        }
    }

    // Before the oldest entry an UNDO_ALL marker is returned instead of a stored record.
    public HistoryInfo getUndoInfo() {
        AppUtils.logDebug("TAG1234", "getUndoInfo: " + position);
        HistoryInfo current;
        try {
            // Undo returns the record of the step before the current one, which is the state to
            // restore. Example: position 2 becomes 1 and the record at index 1 is returned. From
            // position 0 or -1 the result is the UNDO_ALL marker.
            position--;
            if (position < 0) {
                HistoryInfo lastInfo = new HistoryInfo();
                lastInfo.type = ActionType.UNDO_ALL.getCode();
                // Set to -1, so the next redo moves to index 0, the first recorded step.
                position = -1;
                return lastInfo;
            }
            AppUtils.logDebug("TAG1234", "currentPos: " + position);
            Long id = recordIds.get(position);
            AppUtils.logDebug("TAG1234", "id: " + id);
            current = box.get(id);
            return current;
        }catch (Exception e){
            AppUtils.logException(e);
            // Restores position after a failed lookup, mirroring getRedoInfo.
            position++;
            AppUtils.logDebug("TAG1234", "exception currentPos: " + position);
            return null;
        }
    }

    /**
     * data is read as degree followed by crop left, top, right and bottom. With fewer than five
     * values, the index error is caught and logged after removeTop has run, so the redo steps are
     * gone and nothing is added.
     */
    public void insertAdjustment(int isFlipH, int isFlipV, float... data) {
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertAdjustment");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.ADJUSTMENT.getCode();
            ins.degree = data[0];
            ins.cropLeft = data[1];
            ins.cropTop = data[2];
            ins.cropRight = data[3];
            ins.cropBottom = data[4];
            ins.isFlipH = isFlipH;
            ins.isFlipV = isFlipV;
            // position only moves after put succeeds, so a failed write leaves position and both
            // lists as they were. ins.index is read after put and kept as the record's id, which
            // removeTop, getUndoInfo and getRedoInfo pass back to the box.
            box.put(ins);
            position++;
            // After removeTop, position is the last index, so the incremented position equals the
            // list size and this add appends. Example: two ids with position 1 give position 2,
            // and the new id goes to index 2.
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertColor(int... cvalues){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertColor");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.COLOR.getCode();
            // cvalues must hold six values in the order brightness, contrast, exposure, hue,
            // saturation, white balance.
            ins.brightness = cvalues[0];
            ins.contrast = cvalues[1];
            ins.exposure = cvalues[2];
            ins.hue = cvalues[3];
            ins.saturation = cvalues[4];
            ins.whiteBalance = cvalues[5];
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertDirection(int d){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertDirection");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.DIRECTION.getCode();
            ins.direction = d;
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertDrawing(int drawingStart, int drawingEnd, String drawingStr){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertDrawing");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.DRAWING.getCode();
            ins.drawingStr = drawingStr;
            ins.drawingStart = drawingStart;
            ins.drawingEnd = drawingEnd;
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertEffect(int... values){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertEffect");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.EFFECT.getCode();
            // values are read as effect id, start and end; any extra values are ignored.
            ins.effectId = values[0];
            ins.effectStart = values[1];
            ins.effectEnd = values[2];
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertEraser(int eraserStart, int eraserEnd, String str){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertEraser");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.ERASER.getCode();
            ins.eraserStr = str;
            ins.eraserStart = eraserStart;
            ins.eraserEnd = eraserEnd;
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertFrame(int... values){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertFrame");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.FRAME.getCode();
            // values are read as frame id, start and end, the same layout as insertEffect.
            ins.frameId = values[0];
            ins.frameStart = values[1];
            ins.frameEnd = values[2];
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertManage(String str){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertManage");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.MANAGE.getCode();
            ins.manageStr = str;
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertSpeed(int s){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertSpeed");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.SPEED.getCode();
            ins.speed = s;
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertSticker(String str){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertSticker");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.STICKER.getCode();
            // Plain and text stickers share the stickerStr field; only the type code tells them
            // apart.
            ins.stickerStr = str;
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertStickerText(String str){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertStickerText");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.STICKER_TEXT.getCode();
            ins.stickerStr = str;
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    public void insertTrim(int... values){
        if (box == null) return;
        try {
            AppUtils.logDebug("TAG1234", "insertTrim");
            removeTop();
            HistoryInfo ins = new HistoryInfo();
            ins.type = ActionType.TRIM.getCode();
            // values are read as trim start, then end.
            ins.trimStart = values[0];
            ins.trimEnd = values[1];
            box.put(ins);
            position++;
            recordIds.add(position, ins.index);
            actionTypes.add(position, ins.type);
        } catch (Exception e){
            AppUtils.logException(e);
        }
    }

    /**
     * False when the store could not be opened, or after destroy.
     */
    public boolean isReady() {
        return box != null;
    }

    /**
     * Clears the history but keeps box, so the manager can record again. Like destroy, it empties
     * the entire HistoryInfo box.
     */
    public void resetAll() {
        AppUtils.logDebug("TAG1234", "resetAll");
        try {
            box.removeAll();
            recordIds.clear();
            actionTypes.clear();
            position = -1;
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }
}
