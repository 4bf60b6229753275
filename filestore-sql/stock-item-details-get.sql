-- erpnext.stock.get_item_details.get_item_details; binds item_code
select i.name as item_code, i.item_name, i.description, i.item_group, i.brand,
	i.stock_uom, i.stock_uom as uom, 1 as conversion_factor, 1 as qty,
	i.default_warehouse as warehouse, i.standard_rate as price_list_rate, i.standard_rate as rate,
	i.valuation_rate, i.last_purchase_rate,
	coalesce(b.actual_qty, 0) as actual_qty, coalesce(b.projected_qty, 0) as projected_qty
from ${USER-SCHEMA}."tabItem" i
left join ${USER-SCHEMA}."tabBin" b on b.item_code = i.name and b.warehouse = i.default_warehouse
where i.name = ?
