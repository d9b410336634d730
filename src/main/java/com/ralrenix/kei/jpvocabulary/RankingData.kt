package com.ralrenix.kei.jpvocabulary

/**
 *  ランキングデータのデータクラス
 *  順位、ユーザID、ユーザ名、所属学校、出身地、スコア
 */

// json data class
data class RankingData(
        val rank:String,
        val id:String,
        val name:String,
        val school:String,
        val hometown:String,
        val score:Int
)
