/*
 * Singleton holding the current SaveData, loaded from the stored core config JSON on first request
 * and reloaded through load whenever that JSON changes.
 */
package com.garvelor.moneyrace2.library.sync;

import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.model.game.save.SaveData;

public class SaveManager {
    private static SaveManager instance;

    private SaveManager(){
        this.initialize();
    }

    public static SaveManager getInstance(){

        if(SaveManager.instance == null){
            SaveManager.instance = new SaveManager();
        }

        return SaveManager.instance;
    }

    private void initialize(){

        // This default stays in place if the first load fails to parse.
        this.saveData = new SaveData(false);

        this.load();
    }

    private SaveData saveData;
    public SaveData getSaveData(){
        return this.saveData;
    }

    public void load(){

        String json = MyApplication.getInstance().getStorage().getCoreConfigJson();

        // On any parse failure the previous saveData is kept and the error is only printed.
        try {
           this.saveData = SaveData.fromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
