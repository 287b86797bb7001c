/*
 * Stand-in for the lock-pattern library's screen (group.pals.android.lib.ui.lockpattern), which no
 * registry serves. A pattern is drawn by tapping dots of a 3 x 3 grid, then "确定".
 * ACTION_CREATE_PATTERN: the pattern (at least 4 dots) is drawn twice and returned in
 * EXTRA_PATTERN with RESULT_OK; "下次再说" returns RESULT_SKIPPED (4).
 * ACTION_COMPARE_PATTERN: the drawn pattern must equal EXTRA_PATTERN; RESULT_OK, or after
 * MAX_RETRIES wrong tries RESULT_FAILED (2); "忘记手势" returns RESULT_FORGOT_PATTERN (3).
 * Back returns RESULT_CANCELED.
 */
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity {

  public static final String ACTION_CREATE_PATTERN = "group.pals.android.lib.ui.lockpattern.create_pattern";
  public static final String ACTION_COMPARE_PATTERN = "group.pals.android.lib.ui.lockpattern.compare_pattern";
  public static final String EXTRA_PATTERN = "group.pals.android.lib.ui.lockpattern.pattern";
  public static final int RESULT_FAILED = 2;
  public static final int RESULT_FORGOT_PATTERN = 3;
  public static final int RESULT_SKIPPED = 4;
  public static final int MIN_DOTS = 4;
  public static final int MAX_RETRIES = 5;

  private final StringBuilder drawn = new StringBuilder();
  private TextView message;
  private String firstDrawing;
  private int wrongTries;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean create = ACTION_CREATE_PATTERN.equals(getIntent().getAction());
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setGravity(Gravity.CENTER_HORIZONTAL);
    message = new TextView(this);
    message.setText(create ? "请绘制手势密码" : "请输入手势密码");
    screen.addView(message);
    GridLayout dots = new GridLayout(this);
    dots.setColumnCount(3);
    for (int i = 0; i < 9; i++) {
      final char dot = (char) ('0' + i);
      Button button = new Button(this);
      button.setText("●");
      button.setContentDescription("dot" + i);
      button.setOnClickListener(v -> {
        if (drawn.indexOf(String.valueOf(dot)) < 0) {
          drawn.append(dot);
        }
      });
      dots.addView(button);
    }
    screen.addView(dots);
    Button done = new Button(this);
    done.setText("确定");
    done.setOnClickListener(v -> {
      if (create) {
        onCreateDrawn();
      } else {
        onCompareDrawn();
      }
      drawn.setLength(0);
    });
    screen.addView(done);
    Button other = new Button(this);
    other.setText(create ? "下次再说" : "忘记手势");
    other.setOnClickListener(v -> finishWith(create ? RESULT_SKIPPED : RESULT_FORGOT_PATTERN, null));
    screen.addView(other);
    setContentView(screen);
  }

  private void onCreateDrawn() {
    String pattern = drawn.toString();
    if (pattern.length() < MIN_DOTS) {
      message.setText("至少连接" + MIN_DOTS + "个点");
    } else if (firstDrawing == null) {
      firstDrawing = pattern;
      message.setText("请再次绘制手势密码");
    } else if (firstDrawing.equals(pattern)) {
      // In this stub the pattern comes back as the tapped dot digits in tap order, unlike the
      // lock-pattern library, which by default returns a SHA-1 digest of the pattern in this char
      // array.
      finishWith(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern.toCharArray()));
    } else {
      firstDrawing = null;
      message.setText("两次绘制不一致，请重新绘制");
    }
  }

  private void onCompareDrawn() {
    char[] saved = getIntent().getCharArrayExtra(EXTRA_PATTERN);
    if (saved != null && Arrays.equals(saved, drawn.toString().toCharArray())) {
      finishWith(RESULT_OK, null);
    } else if (++wrongTries >= MAX_RETRIES) {
      finishWith(RESULT_FAILED, null);
    } else {
      message.setText("手势密码错误，还可以输入" + (MAX_RETRIES - wrongTries) + "次");
    }
  }

  private void finishWith(int resultCode, Intent data) {
    setResult(resultCode, data);
    finish();
  }
}
