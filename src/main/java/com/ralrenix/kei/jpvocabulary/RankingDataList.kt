package com.ralrenix.kei.jpvocabulary

/**
 * ランキングデータのリストを含むデータクラス
 */

// データクラス
data class RankingDataList(
    val date:String,
    val rankingdata: List<RankingData>
)
