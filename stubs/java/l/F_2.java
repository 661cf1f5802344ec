package l;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Outside class under a shrunk name: the AppCompat check box that c1.MaterialThemedCheckBox extends.
 * All its work is AppCompat's AppCompatCheckBox.
 */
public class F_2 extends AppCompatCheckBox {
   public F_2(Context context, AttributeSet attrs) {
      super(context, attrs);
   }
}
