/*
 * Builds the static help screen: build() stacks two cards, a usage guide and an FAQ, into one
 * column and returns it wrapped by Ui.scroll. The private helpers sec, q and para make the
 * heading, question and body text views, so every entry of one kind shares one style. cardLp gives
 * each card full width and a top margin.
 */
package dev.norberel.toolbox.app;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HelpPage {
  /**
   * Each card is filled before it is attached to col, and children show in the order they are
   * added, so a heading or question must be added directly before its paragraph.
   */
  public static View build(final Activity act, final MainActivity app) {
    LinearLayout col = Ui.column(act);
    LinearLayout c = Ui.card(act);
    c.addView(Ui.cardHead(act, "使用说明", ""));
    // 大物实验
    c.addView(sec(act, "大物实验计算"));
    c.addView(para(act, "首页 → 物理实验，选实验后按提示填入测量数据，点计算出结果和图表。做过的数据会留在本地，下次打开自动回填。"));
    // 老师评价
    c.addView(sec(act, "老师 / 课程评价"));
    c.addView(para(act, "首页 → 老师评价，搜索老师或课程查看评价，登录后可以写评价、收藏课程。账号和网页版通用，一处注册两边都能用。"));
    // 长江雨课堂：登录
    c.addView(sec(act, "长江雨课堂：登录"));
    c.addView(para(act, "首页 → 长江雨课堂，用手机号 + 短信验证码登录。注意：只支持长江雨课堂（changjiang.yuketang.cn）账号，标准雨课堂的账号登录不了。获取验证码要过一次滑块验证，验证码是一次性的。"));
    // 长江雨课堂：作业与考试
    c.addView(sec(act, "长江雨课堂：作业与考试"));
    c.addView(para(act, "课程页切到「作业」看待办：作业逐题作答后提交，主观题可以拍照上传；试卷和考试进入后直接作答，先保存后交卷。已经交卷或已截止的考试会自动从列表里隐藏——列表里少了不必奇怪，去雨课堂网页端能看到全部。"));
    // 长江雨课堂：课件导出
    c.addView(sec(act, "长江雨课堂：课件导出"));
    c.addView(para(act, "课程详情 → 批量导出，进入选择模式勾选要导的课次（可全选），点导出。导完弹出分享面板，选「打包成 zip 发送」可以一次把整批发给微信 / QQ；PDF 原件同时存一份在手机「下载 / 哈威工具箱课件 / 课程名」目录，文件管理器直接可见。"));
    // Both cards take params from cardLp, so they are separated by the same top margin.
    col.addView(c, cardLp(act));
    LinearLayout fc = Ui.card(act);
    fc.addView(Ui.cardHead(act, "常见问题", ""));
    // Each FAQ entry is a q() title followed by a para() answer; a new entry must keep that pair
    // together.
    fc.addView(q(act, "题目图片加载不出来 / 空白？"));
    fc.addView(para(act, "先检查网络；加载失败的图片区域会变成灰底，点一下就能重试。重试几次还不行，请到「意见反馈」里说明是哪门课哪一题。"));
    fc.addView(q(act, "考试列表里怎么少了几场？"));
    fc.addView(para(act, "已交卷、已截止的考试会自动隐藏，不占位置。想确认全部考试，去 changjiang.yuketang.cn 网页端看。"));
    fc.addView(q(act, "导出的 PDF 存在哪里？"));
    fc.addView(para(act, "手机「下载 / 哈威工具箱课件 / 课程名」目录，文件管理器和微信 QQ 发文件都能直接找到。导出完成时的提示里也会写位置。"));
    fc.addView(q(act, "微信 / QQ 发多个文件很麻烦？"));
    fc.addView(para(act, "批量导出完成后选「打包成 zip 发送」：整批 PDF 打进一个压缩包，选一次聊天、点一次发送就全部发完，对方解压即可查看。"));
    fc.addView(q(act, "雨课堂登录不上 / 登录又掉了？"));
    fc.addView(para(act, "确认用的是长江雨课堂账号而不是标准雨课堂账号；验证码过期就重新获取（每次发码和登录都要重新过滑块验证）。登录状态过期需要重新登录是正常现象，一般能维持几天。"));
    fc.addView(q(act, "作答的答案能改吗？"));
    fc.addView(para(act, "点「提交本题」之前随便改；整份作业 / 试卷提交后 App 里改不了，能不能重做以雨课堂网页端的规则为准。"));
    fc.addView(q(act, "怎么更新 App？"));
    fc.addView(para(act, "打开 App 时有新版本会自动弹更新提示，按提示下载安装即可；也可以到「关于与致谢 → 检查更新」手动查。"));
    fc.addView(q(act, "遇到别的问题？"));
    fc.addView(para(act, "到「我的 → 意见反馈」描述一下（最好带上是哪个功能、哪门课），会有人跟进。"));
    col.addView(fc, cardLp(act));
    return Ui.scroll(act, col);
  }
  /**
   * MATCH_PARENT width spans the column and WRAP_CONTENT height grows with the text; a new params
   * object is made per call, so each card gets its own.
   */
  private static LinearLayout.LayoutParams cardLp(Activity a) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = Ui.dp(a, 12);
    return lp;
  }
  private static TextView sec(Activity a, String s) {
    TextView t = Ui.tv(a, s, 13.5f, 0xFF2B6CB0, true);
    t.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 2));
    return t;
  }
  /**
   * Same size and padding as sec(), but with a different colour and the "Q：" prefix, so questions
   * stand apart from section headings.
   */
  private static TextView q(Activity a, String s) {
    TextView t = Ui.tv(a, "Q：" + s, 13.5f, 0xFF16202F, true);
    t.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 2));
    return t;
  }
  /**
   * Body text is smaller than headings and has no padding of its own; the space above it comes
   * from the preceding heading's bottom padding, and setLineSpacing adds extra space between
   * wrapped lines.
   */
  private static TextView para(Activity a, String s) {
    TextView t = Ui.tv(a, s, 12.5f, 0xFF4A5568, false);
    t.setLineSpacing(Ui.dp(a, 3), 1f);
    return t;
  }
}
