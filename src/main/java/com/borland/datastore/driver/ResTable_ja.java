/*
 * Supplies Japanese texts for the same 57 driver messages, in the same index order as the German
 * and French tables, and installs them as the bundle's strings on construction.
 */
package com.borland.datastore.driver;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable_ja extends StringArrayResourceBundle
{
  /**
   * Entry 5 reverses the word order as {1} before {0}, while the numbers still bind the same
   * arguments. Entries 35 and 44 wrap the stream names in escaped quotes, so the quote characters
   * are part of the text.
   */
  private static String[] messages = {
	"InputStream は永久的に閉じられています",
	"不明な列名",
	"サポートされていない機能です",
	"ResultSet が最初のデータ行の前にあります",
	"数値オーバーフロー",
	"{1} を {0} として取得しようとしています",
	"サーバー エラー",
	"フェイルオーバー先の使えるサーバーがありません",
	"{0} は認識できないミラープロパティです",
	"ResultSet が TYPE_FORWARD_ONLY であるため，操作を完了できません",
	"取得サイズは負ではなく，ステートメントの最大行より小さくなければなりません",
	"序数と名前の両方でパラメータにアクセスできません",
    "ResultSet が挿入行上にあるので，操作を完了できません",
	"URL チェック構文が不適切です",
	"連鎖例外:",
	"サーバー上で Blob が閉じています",
	"不明なパラメータ名: {0}",
	"ResultSet は閉じられています",
	"サーバーが失敗しました。rollback() を呼び出してほかのサーバーにフェイルオーバーしてください",
	"自動フェイルオーバーに再度失敗しました",
	"フィールドサイズは負であってはなりません",
	"{0} は既に存在します",
	"実行時エラー: {0}",
	"データベースは現在読み取り専用モードで使われています。'readonly' 拡張プロパティを設定して接続を開いてください",
	"{0} TDBXDataTypes データ型はサポートされていません",
	"ストアドプロシージャから暗黙的な接続を閉じられません",
	"{0}\nサーバー例外:\n{1}",
	"無効な取得方向が指定されています",
	"クエリーが結果セットを生成していません",
	"バージョン不一致: サーバー {0}, クライアント {1}",
	"内部ドライバエラー",
	"接続解除",
	"列インデックスが範囲外です",
	"数値は少数点以下ゼロでなければなりません: {0}",
	"Blackfish SQL Server がマシン: {0} およびポート: {1} 上で見つかりませんでした",
	"\"UnicodeStream\"",
	"接続",
	"構文エラー: {0}",
	"一般エラー",
	"ステートメントは閉じられています",
	"ResultSet が最後のデータ行の後ろにあります",
	"接続エラー",
	"プロトコル エラー",
	"datastore がトランザクション対応ではないので，読み取り専用ドライバプロパティで開いてみてください",
	"\"AsciiStream\"",
	"ネットワークエラー:  {0}",
	"ResultSet が挿入行上にないので，操作を完了できません",
	"サーバーを {0} からシャットダウンしようとする試みが無効です",
	"{0} に指定された値がありません",
	"そのようなパラメータはありません",
	"このステートメントは更新不可です",
	"不明なプロトコル {0} が指定されています。TCP または InProcess を使用します。",
	"送信エラー, 文字列が長すぎます: \"{0}\"",
	"このクエリから予期しない結果セットが生成されました。",
	"接続は閉じられています",
	"データベースを読み取り専用で開けませんでした。このデータベースは、現在、読み取り専用以外のモードで使用されています。",
	"最大行は負であってはなりません"
  };

  /**
   * Shares the static array with every instance rather than copying it.
   */
  public ResTable_ja()

  {
    strings = messages;
  }
}
