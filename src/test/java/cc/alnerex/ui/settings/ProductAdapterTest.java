package cc.alnerex.ui.settings;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Products for sale: points, the store's price when the store knows the product, else yuan. */
@RunWith(RobolectricTestRunner.class)
public class ProductAdapterTest {
    @Test
    public void storePriceWinsAndATapHandsOnTheProduct() throws Exception {
        JSONObject fromStore = new JSONObject("{\"id\":1,\"point\":500,\"price\":{\"CNY\":6.0},\"iab\":{\"price\":\"$0.99\"}}");
        JSONObject onlyYuan = new JSONObject("{\"id\":2,\"point\":1000,\"price\":{\"CNY\":12.0}}");
        final List<JSONObject> tapped = new ArrayList<>();
        ProductAdapter adapter = new ProductAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(fromStore, onlyYuan), tapped::add);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(adapter);
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);

        ProductAdapter.ProductViewHolder first = (ProductAdapter.ProductViewHolder) list.findViewHolderForAdapterPosition(0);
        ProductAdapter.ProductViewHolder second = (ProductAdapter.ProductViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals("500 " + RuntimeEnvironment.getApplication().getString(cc.alnerex.R.string.label_balance_unit), first.pointsView.getText().toString());
        assertEquals("$0.99", first.priceView.getText().toString());
        assertEquals("\u00a5 12.0", second.priceView.getText().toString());

        second.itemView.performClick();
        assertEquals(List.of(onlyYuan), tapped);
    }

    @Test
    public void aRowReusedForAProductWithoutPriceKeepsNoOldPrice() throws Exception {
        ProductAdapter adapter = new ProductAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new JSONObject("{\"id\":1,\"point\":500,\"price\":{\"CNY\":6.0}}"),
                new JSONObject("{\"id\":2,\"point\":1000}")), null);
        ProductAdapter.ProductViewHolder row = (ProductAdapter.ProductViewHolder) adapter.onCreateViewHolder(
                new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals("", row.priceView.getText().toString());
    }
}
