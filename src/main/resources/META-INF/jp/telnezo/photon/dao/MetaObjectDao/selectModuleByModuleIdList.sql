select module_id, module_class
  from module
 where module_id in /* moduleIdList */('a')
