package com.ralrenix.kei.jpvocabulary

// 学習歴を保管するデータクラス
data class TrainingHistory(
    var type: String,
    var correct: Boolean,
    var date: String,
    var lefttime: Int
)
