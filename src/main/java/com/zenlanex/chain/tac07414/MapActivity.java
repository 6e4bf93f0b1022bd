package com.zenlanex.chain.tac07414;

import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;

/**
 * グーグルマップ
 * Holds the GoogleMap that MainActivity shares with its map fragments.
 */
public class MapActivity {

    //グーグルマップ GoogleMapクラス
    public GoogleMap map = new GoogleMap();

    /**
     * 地図の生成時処理(MainActivity.onCreate から呼ばれる)
     */
    public void onCreate(Bundle savedInstanceState) {
    }
}
