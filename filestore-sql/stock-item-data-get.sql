-- erpnext.stock.dashboard.item_dashboard.get_data: the item's stock per warehouse; binds item_code
select item_code, warehouse, projected_qty, reserved_qty, reserved_qty_for_production, actual_qty, valuation_rate
from ${USER-SCHEMA}."tabBin"
where item_code = ?
order by projected_qty, warehouse
